/*
 * Keeps in-memory lists of SIP messages and the request events they arrived with, and matches the
 * two by Call-ID. Incoming requests are stored and turned into a message entity in one step.
 * Outgoing messages are only built, and stay untracked until addMessage is called. Every method
 * that changes or searches the lists is synchronized on this object.
 */
package com.dev.sip.messages

import android.javax.sip.RequestEvent
import android.javax.sip.header.FromHeader
import android.javax.sip.header.ToHeader
import android.javax.sip.message.Message

import com.dev.media.utils.log.Logs
import com.dev.sip.entities.SipMessageEntity
import com.dev.sip.entities.accounts.SipAccountEntity
import com.dev.sip.utils.HeadersUtils

object ControllerMessages {
    private val sipMessages = arrayListOf<SipMessageEntity>()
    private val requests = arrayListOf<RequestEvent>()

    /**
     * The last argument marks the message as outgoing; incoming ones pass true.
     */
    fun createOutMessage(callId: String, sipAccount: SipAccountEntity, toUri: String, text: String) =
            SipMessageEntity(callId, sipAccount.uri, toUri, text, System.currentTimeMillis(), false)

    @Synchronized
    fun createInMessage(requestEvent: RequestEvent): SipMessageEntity {
        // The request is stored even if an equal message already exists, so getRequest can later
        // find it by Call-ID.
        requests.add(requestEvent)
        val message = SipMessageEntity(HeadersUtils.getCallId(requestEvent.request),
                HeadersUtils.getAddressUriWithoutPrefix(requestEvent.request.getHeader(FromHeader.NAME) as FromHeader),
                HeadersUtils.getAddressUriWithoutPrefix(requestEvent.request.getHeader(ToHeader.NAME) as ToHeader),
                requestEvent.request.rawContent?.let { bts -> String(bts, Charsets.UTF_8) },
                System.currentTimeMillis(), true)
        sipMessages.add(message)
        // indexOf uses equality, so if an equal message was stored earlier, that earlier instance
        // is returned instead of the new one.
        return if (sipMessages.size == 1) sipMessages[0] else sipMessages[sipMessages.indexOf(message)]
    }

    @Synchronized
    fun addMessage(sipMessage: SipMessageEntity) {
        if (!sipMessages.contains(sipMessage)) {
            Logs.d(this, "[addMessage] added object of message: $sipMessage")
            sipMessages.add(sipMessage)
        }
    }

    @Synchronized
    fun removeMessage(sipMessage: SipMessageEntity) {
        // Removes every equal copy, not just the first.
        if (sipMessages.removeAll { it == sipMessage }) {
            Logs.d(this, "[removeMessage] deleted object of message: $sipMessage")
        }
    }

    @Synchronized
    fun getRequest(sipMessage: SipMessageEntity) =
        requests.find {
            HeadersUtils.getCallId(it.request) == sipMessage.callId
        }

    @Synchronized
    fun getMessage(message: Message): SipMessageEntity? {
        val callId = HeadersUtils.getCallId(message)
        return sipMessages.find {
            it.callId == callId
        }
    }

    @Synchronized
    fun removeRequest(sipMessage: SipMessageEntity) {
        if (requests.removeAll { HeadersUtils.getCallId(it.request) == sipMessage.callId }) {
            Logs.d(this, "[removeRequest] deleted object of request for message: $sipMessage")
        }
    }

    @Synchronized
    fun removeMessage(message: Message) {
        val sipMessage = getMessage(message)
        // If no message has this Call-ID, sipMessage is null and nothing is removed.
        if (sipMessages.removeAll { it == sipMessage }) {
            Logs.d(this, "[removeMessage] deleted object of message: $sipMessage")
        }
    }
}
