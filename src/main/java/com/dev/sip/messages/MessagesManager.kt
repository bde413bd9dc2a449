/*
 * Handles the MESSAGE side of SIP through ControllerMessages, which keeps the pending messages. An
 * incoming message is recorded, answered 200 OK and its request removed; for sent messages,
 * acceptance, delivery, refused credentials and an unknown user all end by removing the pending
 * message.
 */
package com.dev.sip.messages

import android.javax.sip.RequestEvent
import android.javax.sip.ResponseEvent
import android.javax.sip.SipProvider
import android.javax.sip.message.Message
import android.javax.sip.message.Response
import com.dev.media.utils.log.Logs
import com.dev.sip.lib.SipLib
import com.dev.sip.logic.requests.BaseRequestFactory

/** Takes incoming MESSAGE requests (answered 200 OK) and the outcome of sent ones. */
class MessagesManager {

    /**
     * Order matters: the message is built from the event before the 200 OK is sent, on the
     * existing server transaction or a new one, and only then is its request removed.
     */
    fun onNewMessage(requestEvent: RequestEvent) {
        val message = ControllerMessages.createInMessage(requestEvent)
        (requestEvent.serverTransaction ?: (requestEvent.source as SipProvider).getNewServerTransaction(requestEvent.request))
            .sendResponse(BaseRequestFactory.messageFactory.createResponse(Response.OK, requestEvent.request))
        ControllerMessages.removeRequest(message)
        Logs.d(this, "[onNewMessage] $message")
    }

    fun onMessageAccepted(responseEvent: ResponseEvent) = ControllerMessages.removeMessage(responseEvent.response)

    fun onMessageDelivered(responseEvent: ResponseEvent) = ControllerMessages.removeMessage(responseEvent.response)

    /**
     * Only a false result from SipLib.authorize is an error; the message then stays pending no
     * longer.
     */
    fun onNeedAuthorize(responseEvent: ResponseEvent) {
        if (!SipLib.authorize(responseEvent)) onError(responseEvent.response, SecurityException("Credentials refused"))
    }

    fun onUserNotFound(responseEvent: ResponseEvent) = onError(responseEvent.response, IllegalArgumentException("User not found"))

    /**
     * Every failure path ends here, so a failed message is logged and dropped from the pending
     * list.
     */
    fun onError(message: Message, e: Exception) {
        Logs.e(this, "[onError] $e")
        ControllerMessages.removeMessage(message)
    }
}
