/*
 * Builds SIP responses and requests for incoming and outgoing calls from the BaseRequestFactory
 * helpers, and records each step in the call kept by ControllerCalls. For an incoming INVITE, the
 * 180 or 183 response creates the call and stores that response object, and the later 200 OK
 * reuses the same object, so a provisional response must be built first. The 488, 487 and
 * call-based 486 responses copy the call's stored to-tag so they match the tag already sent. For
 * outgoing calls, createInviteRequest creates the call and its client transaction, which CANCEL
 * and BYE later read back from the call.
 */
package com.dev.sip.calls.requests

import android.gov.nist.javax.sip.Utils
import android.gov.nist.javax.sip.message.SIPResponse
import android.javax.sip.ClientTransaction
import android.javax.sip.DialogState
import android.javax.sip.ResponseEvent
import android.javax.sip.header.CSeqHeader
import android.javax.sip.header.FromHeader
import android.javax.sip.header.ToHeader
import android.javax.sip.message.Request
import android.javax.sip.message.Response

import com.dev.media.utils.log.Logs
import com.dev.sip.Constants
import com.dev.sip.calls.ControllerCalls
import com.dev.sip.calls.SipCall
import com.dev.sip.entities.SipSubscriberEntity
import com.dev.sip.entities.accounts.SipAccountEntity
import com.dev.sip.logic.requests.BaseRequestFactory
import com.dev.sip.logic.stack.ControllerSipStacks
import com.dev.sip.utils.HeadersUtils

import java.text.ParseException

object CallRequestFactory : BaseRequestFactory() {

    fun create100TryingResponse(inviteRequest: Request) = createResponse(Response.TRYING, inviteRequest)

    fun create488NotAcceptableHereResponse(sipCall: SipCall): Response {
        val notAcceptable = createResponse(Response.NOT_ACCEPTABLE_HERE, sipCall.inviteRequest)
        (notAcceptable.getHeader(ToHeader.NAME) as ToHeader).tag = sipCall.toTag
        return notAcceptable
    }

    private fun create180Or183Response(inviteRequest: Request, responseType: Int, sdp: String? = null): Response {
        // RINGING is accepted with or without SDP, but SESSION_PROGRESS needs a non-null sdp; for
        // example, 183 with a null sdp, or any other code, throws IllegalArgumentException.
        require(responseType == Response.RINGING || (responseType == Response.SESSION_PROGRESS && sdp != null))

        val response = createResponse(if (responseType == Response.RINGING) Response.RINGING else Response.SESSION_PROGRESS, inviteRequest)

        // The to-tag generated here becomes the call's toTag, which the later error responses
        // copy.
        val toHeader = generateToHeaderTag(response)
        // The stack is looked up by the local To address and the remote From address; if no stack
        // matches, the !! throws.
        val stack = ControllerSipStacks.getStack(
            HeadersUtils.getAddressUriWithoutPrefix(toHeader),
            HeadersUtils.getAddressUriWithoutPrefix(inviteRequest.getHeader(FromHeader.NAME) as FromHeader)
        )!!
        val contactHeader = createContactHeader(stack)
        val fromTag = HeadersUtils.getTag(response.getHeader(FromHeader.NAME))
        val toTag = toHeader.tag
        response.setHeader(toHeader)
        response.setHeader(contactHeader)
        if (responseType == Response.SESSION_PROGRESS) response.setContent(sdp!!, contentTypeHeaderSdp)

        val call = ControllerCalls.createCall(inviteRequest)!!
        // Throws if the INVITE's From header carries no tag.
        call.setFromTag(fromTag!!)
            .setToTag(toTag)
            .setRingingResponse(response)
            .setCallType(SipCall.CallType.INCOMING)
            .setCallState(SipCall.CallState.RINGING)

        Logs.d(this, "${if (responseType == Response.RINGING) "[create180RingingResponse]" else "[create183SessionProgressResponse]"} created object of call: $call")

        return response
    }

    fun create180RingingResponse(inviteRequest: Request) = create180Or183Response(inviteRequest, Response.RINGING)

    fun create183SessionProgressResponse(inviteRequest: Request, sdp: String) = create180Or183Response(inviteRequest, Response.SESSION_PROGRESS, sdp)

    fun create200okResponseForInvite(sipSubscriber: SipSubscriberEntity, sdp: String): Response {
        val call = ControllerCalls.getCall(sipSubscriber)!!
        // Mutates the stored provisional response in place: the status and reason change to 200 OK
        // and the body becomes the new SDP, while its To tag and Contact stay. Throws if no 180 or
        // 183 was built for this call.
        val okResponse = call.ringingResponse!!
        okResponse.setStatusCode(Response.OK)
        okResponse.setReasonPhrase(SIPResponse.getReasonPhrase(Response.OK))
        okResponse.setContent(sdp, contentTypeHeaderSdp)
        call.setCallState(SipCall.CallState.OK)

        return okResponse
    }

    fun create200okResponseForBye(byeRequest: Request): Response {
        val call = ControllerCalls.getCall(byeRequest)!!
        val okResponse = createResponse(Response.OK, byeRequest)
        // A to-tag copied from the BYE is kept; the call's toTag is used only when the To header
        // has none.
        if ((okResponse.getHeader(ToHeader.NAME) as ToHeader).tag == null)
            (okResponse.getHeader(ToHeader.NAME) as ToHeader).tag = call.toTag
        return okResponse
    }

    fun create200okResponseForCancel(cancelRequest: Request): Response {
        val call = ControllerCalls.getCall(cancelRequest)!!
        val okResponse = createResponse(Response.OK, cancelRequest)
        (okResponse.getHeader(ToHeader.NAME) as ToHeader).tag = call.toTag
        return okResponse
    }

    fun create487requestTerminatedResponseForCancel(cancelRequest: Request): Response? {
        val call = ControllerCalls.getCall(cancelRequest)
        // Returns null when there is no call, no server transaction or no dialog.
        val dialog = call?.serverTransaction?.dialog ?: return null

        // The 487 is built from the original INVITE, not the CANCEL, and only while the dialog is
        // not yet CONFIRMED; a CONFIRMED dialog yields null.
        return if (dialog.state != DialogState.CONFIRMED) {
            val requestTerminatedResponse = createResponse(Response.REQUEST_TERMINATED, call.inviteRequest)
            (requestTerminatedResponse.getHeader(ToHeader.NAME) as ToHeader).tag = call.toTag
            requestTerminatedResponse
        } else null

    }

    fun create486BusyHereResponse(sipCall: SipCall): Response {
        val busyHere = createResponse(Response.BUSY_HERE, sipCall.inviteRequest)
        (busyHere.getHeader(ToHeader.NAME) as ToHeader).tag = sipCall.toTag
        return busyHere
    }

    /**
     * For an INVITE with no call record, a fresh to-tag is generated instead of a stored one.
     */
    fun create486BusyHereResponse(inviteRequest: Request): Response {
        val busyHere = createResponse(Response.BUSY_HERE, inviteRequest)
        busyHere.setHeader(generateToHeaderTag(busyHere))
        return busyHere
    }

    //
    // REQUESTS
    //

    fun createByeRequest(sipCall: SipCall, isOutgoingCall: Boolean): Request = if (!isOutgoingCall) {
        // Incoming calls end through the server dialog and outgoing calls through the client
        // dialog; a missing dialog throws.
        sipCall.serverDialog!!.createRequest(Request.BYE)
    } else {
        sipCall.clientDialog!!.createRequest(Request.BYE)
    }

    fun createInviteRequest(sipAccount: SipAccountEntity, callUri: String): ClientTransaction {
        val stack = ControllerSipStacks.getStack(sipAccount)!!
        // This per-account object supplies the INVITE CSeq through incrementCallCseq; it is
        // separate from the requestURI built below.
        val requestUri = createMetadataIfNeed(sipAccount.uri, stack.sipProvider)

        val fromAddress = createFromAddress(sipAccount)
        val fromTag = Utils.getInstance().generateTag()
        val toAddress = createToAddress(sipAccount, callUri)
        val requestURI = createRequestURI(sipAccount, callUri)
        val callIdHeader = stack.sipProvider.newCallId
        // Runs before the CSeq value is taken in the createCSeqHeader call.
        requestUri.updateCallCseqIfNeed(sipAccount.uri, requestURI)

        val request = createRequest(
            requestURI,
            Request.INVITE,
            callIdHeader,
            createCSeqHeader(requestUri.incrementCallCseq(), Request.INVITE),
            createFromHeader(fromAddress, fromTag),
            createToHeader(toAddress, null),
            createViaHeader(stack),
            createMaxForwardsHeader(70)
        )

        request.addHeader(createContactHeader(stack))
        request.addHeader(createUserAgentHeader(Constants.SIP_USER_AGENT))

        // The transaction is only created here; the caller must send it.
        val clientTransaction = stack.sipProvider.getNewClientTransaction(request)
        val call = ControllerCalls.createCall(request)!!
        call.setCallType(SipCall.CallType.OUTGOING)
        call.setClientTransaction(clientTransaction)
        call.setFromTag(fromTag)

        Logs.d(this, "[createInviteRequest] created object of call: $call")

        return clientTransaction
    }

    @Throws(ParseException::class)
    fun setSdp(request: Request, sdp: String): Request {
        // Kotlin's toByteArray encodes the SDP as UTF-8.
        val bytes = sdp.toByteArray()
        request.setContent(bytes, contentTypeHeaderSdp)
        return request
    }

    fun createAckRequest(responseEvent: ResponseEvent, isFinish: Boolean): Request {
        val call = ControllerCalls.getCall(responseEvent.response)!!
        val dialog = responseEvent.clientTransaction.dialog
        val responseCSeq = responseEvent.response.getHeader(CSeqHeader.NAME) as CSeqHeader

        // The ACK reuses the sequence number of the response being acknowledged.
        val ack = dialog.createAck(responseCSeq.seqNumber)

        // When isFinish is true, the call state is left unchanged.
        if (!isFinish) call.setCallState(SipCall.CallState.OK)

        return ack
    }

    /**
     * Throws if the call has no client transaction.
     */
    fun createCancelRequest(sipCall: SipCall): Request = sipCall.clientTransaction!!.createCancel()

    override fun onAuthRequestPrepared(uri: String) {
        // Advances the call CSeq counter for this URI after an authenticated request is prepared;
        // nothing happens if no metadata exists for the URI.
        getMetadata(uri)?.incrementCallCseq()
    }

}
