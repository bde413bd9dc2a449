/*
 * Keeps the signalling state of one call, keyed by the Call-ID of its INVITE. It holds the dialog
 * tags, the call type and state, and the client or server transaction that the call is answered
 * through. The setters return the call itself, so they can be chained. release marks the call
 * finished and drops the transactions and the ringing response, but keeps the server dialog and
 * the tags.
 */
package com.dev.sip.calls

import android.javax.sip.ClientTransaction
import android.javax.sip.Dialog
import android.javax.sip.ServerTransaction
import android.javax.sip.message.Request
import android.javax.sip.message.Response
import com.dev.sip.utils.HeadersUtils

/**
 * The SIP side of one call (one dialog): its INVITE, tags, transactions and state.
 */
class SipCall(val inviteRequest: Request) {

    enum class CallType { UNKNOWN, INCOMING, OUTGOING }

    enum class CallState { NEW, RINGING, OK, FINISHED }

    /**
     * Read once from the INVITE and never changed, so the call can always be found by its Call-ID.
     */
    val callId: String = HeadersUtils.getCallId(inviteRequest)
    var fromTag: String? = null
    var toTag: String? = null
    var ringingResponse: Response? = null
    var callType = CallType.UNKNOWN
    var callState = CallState.NEW
    var clientTransaction: ClientTransaction? = null
    var serverTransaction: ServerTransaction? = null
    var serverDialog: Dialog? = null
    /**
     * Derived on every read from the current client transaction, so it becomes null after release.
     */
    val clientDialog: Dialog? get() = clientTransaction?.dialog

    /**
     * Each setter uses apply and returns this, so calls can be chained as
     * setFromTag(a).setCallType(b).
     */
    fun setFromTag(fromTag: String) = apply { this.fromTag = fromTag }

    fun setToTag(toTag: String?) = apply { this.toTag = toTag }

    fun setRingingResponse(ringingResponse: Response) = apply { this.ringingResponse = ringingResponse }

    fun setCallType(callType: CallType) = apply { this.callType = callType }

    fun setCallState(callState: CallState) = apply { this.callState = callState }

    fun setClientTransaction(clientTransaction: ClientTransaction) = apply { this.clientTransaction = clientTransaction }

    /**
     * The state becomes FINISHED before the transactions are dropped; serverDialog and the tags
     * stay set.
     */
    fun release() {
        callState = CallState.FINISHED
        ringingResponse = null
        clientTransaction = null
        serverTransaction = null
    }

    override fun toString() = "SipCall(callId=$callId, type=$callType, state=$callState)"
}
