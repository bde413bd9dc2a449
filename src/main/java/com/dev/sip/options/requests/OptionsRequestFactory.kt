/*
 * Builds outgoing OPTIONS requests and 200 OK replies to incoming OPTIONS requests for SIP
 * accounts. It keeps the latest incoming OPTIONS event for each account so the reply can be built
 * from it. saveRequest must run before create200okResponseForOptions, because getRequest asserts
 * that an event is stored, and onResponseSent removes the entry afterwards. Outgoing requests take
 * their CSeq from per-account metadata, which onAuthRequestPrepared also advances. Lookups try the
 * account URI first and then the stack's contact URI.
 */
package com.dev.sip.options.requests

import android.gov.nist.javax.sip.Utils
import android.javax.sip.RequestEvent
import android.javax.sip.header.FromHeader
import android.javax.sip.header.ToHeader
import android.javax.sip.message.Request
import android.javax.sip.message.Response

import com.dev.sip.Constants
import com.dev.sip.entities.accounts.SipAccountEntity
import com.dev.sip.logic.requests.BaseRequestFactory
import com.dev.sip.logic.stack.ControllerSipStacks
import com.dev.sip.options.OptionsManager
import com.dev.sip.utils.HeadersUtils

import java.util.HashMap

object OptionsRequestFactory : BaseRequestFactory() {

    fun create200okResponseForOptions(sipAccount: SipAccountEntity, allow: String): Response {
        // Throws if no OPTIONS event was saved for this account, because getRequest asserts
        // non-null.
        val request = getRequest(sipAccount).request
        val response = createResponse(Response.OK, request)
        response.setHeader(createAllowHeader(allow))
        return response
    }

    fun createOptionsRequest(sipAccount: SipAccountEntity, user: String?, host: String): Request {
        // Throws NullPointerException if no stack is registered for the account.
        val stack = ControllerSipStacks.getStack(sipAccount)!!
        val accountUri = sipAccount.uri
        val metadata = createMetadataIfNeed(accountUri, stack.sipProvider)
        val from = createFromAddress(sipAccount)
        // A null user gives a URI with only the host, for example sip:host instead of
        // sip:user@host.
        val toSipUri = if (user != null) createSipURI(user, host) else createSipURI(host)
        val toAddress = createAddress(toSipUri)
        val callIdHeader = stack.sipProvider.newCallId
        // The counter is adjusted for this account and target pair first, and the value after
        // increment becomes the CSeq number.
        metadata.updateOptsCseqIfNeed(sipAccount.uri, toSipUri)
        val cseqHeader = createCSeqHeader(metadata.incrementOptsCseq(), Request.OPTIONS)
        val fromTag = Utils.getInstance().generateTag()
        val fromHeader = createFromHeader(from, fromTag)
        // The To tag is left out because a new out-of-dialog request has no remote tag yet.
        val toTag = null
        val toHeader = createToHeader(toAddress, toTag)
        val viaHeader = createViaHeader(stack)
        // 70 is the Max-Forwards value recommended by RFC 3261.
        val maxForwards = createMaxForwardsHeader(70)
        val request = createRequest(
            toSipUri, Request.OPTIONS, callIdHeader, cseqHeader, fromHeader, toHeader,
            viaHeader, maxForwards
        )
        val allow = getDefaultAllow()
        request.setHeader(createAllowHeader(allow))
        request.setHeader(createUserAgentHeader(Constants.SIP_USER_AGENT))
        return request
    }

    override fun onAuthRequestPrepared(uri: String) {
        // An unknown URI has no metadata, so the safe call does nothing instead of throwing.
        getMetadata(uri)?.incrementOptsCseq()
    }

    fun getSipAccount(response: Response): SipAccountEntity? {
        // The account is resolved from the To URI, and the result is null when no stack matches.
        val to = response.getHeader(ToHeader.NAME) as ToHeader
        val sipUri = HeadersUtils.getAddressUriWithoutPrefix(to)
        val stack = ControllerSipStacks.getStack(sipUri)
        return stack?.sipAccount
    }

    /**
     * Joins eight method names with ", ", giving a single Allow header value.
     */
    fun getDefaultAllow(): String = OptionsManager.INVITE + ", " + OptionsManager.ACK + ", " + OptionsManager.CANCEL +
            ", " + OptionsManager.BYE + ", " + OptionsManager.REGISTER + ", " +
            OptionsManager.OPTIONS + ", " + OptionsManager.INFO + ", " + OptionsManager.MESSAGE

    /**
     * Holds at most one pending event per key, so a newer OPTIONS request for the same account
     * replaces the older one.
     */
    private val requestsMap: MutableMap<String?, RequestEvent> = HashMap()

    fun saveRequest(requestEvent: RequestEvent): SipAccountEntity {
        val request = requestEvent.request
        val to = request.getHeader(ToHeader.NAME) as ToHeader
        val toUri = HeadersUtils.getAddressUriWithoutPrefix(to)
        val from = request.getHeader(FromHeader.NAME) as FromHeader
        val fromUri = HeadersUtils.getAddressUriWithoutPrefix(from)
        // The stack is matched on both the To and From URIs, and the call throws if none matches.
        val stack = ControllerSipStacks.getStack(toUri, fromUri)!!
        val sipAccount = stack.sipAccount
        requestsMap[sipAccount.uri] = requestEvent
        return sipAccount
    }

    fun getRequest(sipAccount: SipAccountEntity): RequestEvent {
        var requestEvent = requestsMap[sipAccount.uri]
        if (requestEvent == null) {
            val stack = ControllerSipStacks.getStack(sipAccount)!!
            // Falls back to the contact URI key when nothing is stored under the account URI.
            requestEvent = requestsMap[stack.contactUri]
        }
        return requestEvent!!
    }

    fun onResponseSent(sipAccount: SipAccountEntity) {
        val requestEvent = requestsMap.remove(sipAccount.uri)
        if (requestEvent == null) {
            val stack = ControllerSipStacks.getStack(sipAccount)!!
            // The contact URI entry is removed only when the account URI had no entry.
            requestsMap.remove(stack.contactUri)
        }
    }
}
