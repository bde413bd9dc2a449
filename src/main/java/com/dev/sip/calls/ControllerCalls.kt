package com.dev.sip.calls

import android.javax.sip.header.HeaderAddress
import android.javax.sip.message.Message
import android.javax.sip.message.Request
import com.dev.media.sdp.SdpParser
import com.dev.media.utils.log.Logs
import com.dev.sip.entities.SipSubscriberEntity
import com.dev.sip.entities.accounts.SipAccountEntity
import com.dev.sip.logic.call.`in`.SipInCall
import com.dev.sip.logic.call.`in`.SipInCallSettings
import com.dev.sip.logic.call.out.SipOutCall
import com.dev.sip.logic.call.out.SipOutCallSettings
import com.dev.sip.utils.HeadersUtils

/**
 * Registry of calls and their media entities, all keyed by the SIP Call-ID, so every lookup or
 * removal needs that same id.
 */
object ControllerCalls {

    private val sipCalls = arrayListOf<SipCall>()

    private val sipOutCallEntities = hashMapOf<String, SipOutCall>()
    private val sipInCallEntities = hashMapOf<String, SipInCall>()

    private fun getSipSubscriber(
        message: Message,
        remoteSDP: String?,
        outgoingCall: Boolean
    ): SipSubscriberEntity {
        // The display name comes from the remote party: the To header for outgoing calls, the From
        // header for incoming ones. It falls back to "" when the header has none.
        val displayName = HeadersUtils.getDisplayName(
            message.getHeader(
                if (outgoingCall) "To" else "From"
            ) as HeaderAddress
        ) ?: ""
        var fromUri = HeadersUtils.getAddressUri(message.getHeader("From") as HeaderAddress)
        // This keeps the text after "sip:", e.g. "sip:alice@host" becomes "alice@host". A URI
        // without "sip:" is kept as it is.
        if (fromUri.contains("sip:")) fromUri = fromUri.split("sip:".toRegex(), limit = 0)[1]
        var toUri = HeadersUtils.getAddressUri(message.getHeader("To") as HeaderAddress)
        if (toUri.contains("sip:")) toUri = toUri.split("sip:".toRegex(), limit = 0)[1]
        var name = if (outgoingCall) toUri else fromUri
        // This keeps the user part before "@", e.g. "alice@host" becomes "alice".
        if (name.contains("@")) name = name.split("@".toRegex(), limit = 0)[0]
        val sipSubscriberEntity = SipSubscriberEntity(HeadersUtils.getCallId(message), name, fromUri, toUri)
        // The display name replaces the user part passed to the constructor when the header has one.
        if (displayName.isNotEmpty()) sipSubscriberEntity.name = displayName
        // The SDP is parsed only when a body was given, otherwise sdp keeps its constructor value.
        if (remoteSDP != null) {
            val sdpParser = SdpParser(remoteSDP)
            sipSubscriberEntity.sdp = sdpParser.parse()
        }
        return sipSubscriberEntity
    }

    /**
     * get sip subscriber for incoming sip calls
     *
     * @param message - sip message
     * @param remoteSDP - sdp remote string
     * @return sip subscriber entity
     */
    fun getSipSubscriber(
        message: Message,
        remoteSDP: String? = null
    ): SipSubscriberEntity {
        return getSipSubscriber(message, remoteSDP, false)
    }

    /**
     * get sip subscriber for outgoing sip calls
     *
     * @param message - sip message
     * @param remoteSDP - sdp remote string
     * @return sip subscriber entity
     */
    fun getSipSubscriberForOutCall(
        message: Message,
        remoteSDP: String? = null
    ): SipSubscriberEntity {
        return getSipSubscriber(message, remoteSDP, true)
    }

    fun getSipSubscriberForOutCall(
        callId: String,
        sipAccount: SipAccountEntity,
        callUri: String
    ): SipSubscriberEntity {
        // The name is the user part of the dialed URI, e.g. "bob@host" becomes "bob". The caller
        // side is the account URI.
        val name = if (callUri.contains("@".toRegex())) {
            callUri.split("@".toRegex(), limit = 0)[0]
        } else {
            callUri
        }
        return SipSubscriberEntity(callId, name, sipAccount.uri, callUri)
    }

    /**
     * Kotlin prefers this overload for single-argument calls over the one with a default. It
     * builds the subscriber the incoming way, using the From header for the display name.
     */
    fun getSipSubscriber(message: Message): SipSubscriberEntity {
        return getSipSubscriber(message, null)
    }

    /**
     * A repeated INVITE with a known Call-ID returns the existing call instead of adding a second
     * entry.
     */
    @Synchronized
    fun createCall(inviteRequest: Request): SipCall? {
        val call = getCall(inviteRequest)
        if (call != null) return call
        SipCall(inviteRequest).let {
            sipCalls.add(it)
            var sipCall: SipCall? = null
            // No entry had this Call-ID before the add, so the first match is the call just added.
            for (i in 0 until sipCalls.size) {
                if (sipCalls[i].callId == it.callId) {
                    sipCall = sipCalls[i]
                    break
                }
            }
            return sipCall
        }
    }

    @Synchronized
    fun removeCall(message: Message) {
        removeCall(getCall(message))
    }

    @Synchronized
    fun removeCall(sipCall: SipCall?) {
        if (sipCall == null) return

        // Every entry with this Call-ID is dropped, not just the given instance.
        sipCalls.removeAll { it.callId == sipCall.callId }

        Logs.d(this, "[removeCall] removed call object: $sipCall")

        // Only incoming and outgoing calls own a media entity. Other types have nothing to stop.
        when (sipCall.callType) {
            SipCall.CallType.INCOMING -> removeInCallEntity(sipCall.callId)
            SipCall.CallType.OUTGOING -> removeOutCallEntity(sipCall.callId)
            else -> {
            }
        }

        sipCall.release()
    }

    /**
     * add SipInCall entity,
     * responsible media communication
     *
     * @param sipSubscriber - sip subscriber entity
     * @param sipInCallSettings - sip incoming call settings
     * @return subscriber sip InCall entity
     */
    fun addInCallEntity(
        sipSubscriber: SipSubscriberEntity,
        sipAccount: SipAccountEntity,
        sipInCallSettings: SipInCallSettings
    ): SipInCall {
        val sipInCall = SipInCall(sipSubscriber, sipAccount, sipInCallSettings)
        // Any entity already stored under this Call-ID is replaced.
        sipInCallEntities[sipSubscriber.callId] = sipInCall
        Logs.d(this, "[addInCallEntity] sipSubscriber: ${sipSubscriber.from}")
        return sipInCallEntities[sipSubscriber.callId]!!
    }

    /**
     * add SipOutCall entity,
     * responsible media communication
     *
     * @param sipSubscriber - sip subscriber entity
     * @param sipOutCallSettings - sip outgoing call settings
     * @return subscriber sip OutCall entity
     */
    fun addOutCallEntity(
        sipSubscriber: SipSubscriberEntity,
        sipAccount: SipAccountEntity,
        sipOutCallSettings: SipOutCallSettings
    ): SipOutCall {
        val sipOutCallEntity = SipOutCall(sipSubscriber, sipAccount, sipOutCallSettings)
        sipOutCallEntities[sipSubscriber.callId] = sipOutCallEntity
        Logs.d(this, "[addOutCallEntity] sipSubscriber: ${sipSubscriber.to}")
        return sipOutCallEntities[sipSubscriber.callId]!!
    }

    @Synchronized
    fun removeInCallEntity(message: Message) {
        removeInCallEntity(HeadersUtils.getCallId(message))
    }

    @Synchronized
    fun removeInCallEntity(callId: String) {
        // Media is stopped only for an entity that was registered. An unknown id does nothing.
        sipInCallEntities.remove(callId)?.let {
            it.stopAudio()
            it.stopVideo()
            Logs.d(this, "[removeInCallEntity] sipSubscriber: ${it.sipSubscriber.from}")
        }
    }

    @Synchronized
    fun removeOutCallEntity(callId: String) {
        sipOutCallEntities.remove(callId)?.let {
            it.stopAudio()
            it.stopVideo()
            Logs.d(this, "[removeOutCallEntity] sipSubscriber: ${it.sipSubscriber.to}")
        }
    }

    /**
     * find call by call id
     *
     * @param message - sip message
     * @return sip call
     */
    @Synchronized
    fun getInCallEntity(message: Message): SipInCall? {
        return getInCallEntity(HeadersUtils.getCallId(message))
    }

    /**
     * get SipInCall entity
     *
     * @param callId - to find call entity with callId
     * @return subscriber sip InCall entity
     */
    @Synchronized
    fun getInCallEntity(callId: String): SipInCall? {
        return sipInCallEntities[callId]
    }

    /**
     * find out call by call id
     *
     * @param message - sip message
     * @return sip out call
     */
    @Synchronized
    fun getOutCallEntity(message: Message): SipOutCall? {
        return getOutCallEntity(HeadersUtils.getCallId(message))
    }

    /**
     * get SipOutCall entity
     *
     * @param callId - to find call entity with callId
     * @return subscriber sip OutCall entity
     */
    @Synchronized
    fun getOutCallEntity(callId: String): SipOutCall? {
        return sipOutCallEntities[callId]
    }

    @Synchronized
    fun getCall(message: Message): SipCall? {
        val callId = HeadersUtils.getCallId(message)
        return sipCalls.firstOrNull { it.callId == callId }
    }

    @Synchronized
    fun getCall(sipSubscriber: SipSubscriberEntity): SipCall? {
        return sipCalls.firstOrNull { it.callId == sipSubscriber.callId }
    }

    @Synchronized
    fun getActiveCallsCount(): Int {
        // This counts media entities, not entries in sipCalls.
        return sipInCallEntities.size + sipOutCallEntities.size
    }
}
