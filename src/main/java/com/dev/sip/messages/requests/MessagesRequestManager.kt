/*
 * Routes SIP events whose CSeq method is MESSAGE to the MessagesManager. Incoming MESSAGE requests
 * go to onNewMessage, responses are dispatched by status code, and client transaction timeouts are
 * reported as errors. Each entry point calls isNeedToHandleMessage first, so events for other
 * methods are dropped before anything is logged.
 */
package com.dev.sip.messages.requests

import android.javax.sip.RequestEvent
import android.javax.sip.ResponseEvent
import android.javax.sip.TimeoutEvent
import android.javax.sip.header.CSeqHeader
import android.javax.sip.message.Message
import android.javax.sip.message.Request
import android.javax.sip.message.Response

import com.dev.media.utils.log.Logs
import com.dev.sip.exceptions.InternalServerErrorException
import com.dev.sip.exceptions.TimeoutResponseServerException
import com.dev.sip.logic.requests.RequestManager
import com.dev.sip.messages.MessagesManager

class MessagesRequestManager(private val messagesManager: MessagesManager) : RequestManager() {

    override fun processRequest(requestEvent: RequestEvent) {
        val request = requestEvent.request
        if (!isNeedToHandleMessage(request)) return
        Logs.d(this, "[processRequest]: \r\n" + request + "\r\n ")
        val method = request.method
        when (method) {
            Request.MESSAGE -> messagesManager.onNewMessage(requestEvent)
        }
    }

    override fun processResponse(responseEvent: ResponseEvent) {
        val response = responseEvent.response
        if (!isNeedToHandleMessage(response)) return
        Logs.d(this, "[processResponse]: \r\n" + response + "\r\n ")

        val statusCode = response.statusCode
        // Status codes not listed here, for example 403 or 486, fall through and nothing is done
        // with the response.
        when (statusCode) {
            Response.ACCEPTED -> messagesManager.onMessageAccepted(responseEvent)
            Response.OK -> messagesManager.onMessageDelivered(responseEvent)
            // Both 401 and 407 challenges go to the same callback, so it must cope with either
            // kind of auth header.
            Response.PROXY_AUTHENTICATION_REQUIRED, Response.UNAUTHORIZED -> messagesManager.onNeedAuthorize(responseEvent)
            Response.NOT_FOUND, Response.TEMPORARILY_UNAVAILABLE -> messagesManager.onUserNotFound(responseEvent)
            // The error is reported with the response itself, unlike the timeout path, which has
            // only the request.
            Response.SERVER_INTERNAL_ERROR -> messagesManager.onError(response, InternalServerErrorException())
        }
    }

    override fun processTimeout(timeoutEvent: TimeoutEvent) {
        val request = timeoutEvent.clientTransaction.request
        if (!isNeedToHandleMessage(request)) return
        Logs.e(this, "[processTimeout]: \r\n" + request + "\r\n ")
        // No response ever arrived, so the original request from the client transaction identifies
        // the failed message.
        messagesManager.onError(request, TimeoutResponseServerException())
    }

    /**
     * The null check comes first so a message without a CSeq header gives false instead of a
     * failed cast.
     */
    override fun isNeedToHandleMessage(message: Message): Boolean =
        message.getHeader(CSeqHeader.NAME) != null && (message.getHeader(CSeqHeader.NAME) as CSeqHeader).method == Request.MESSAGE
}
