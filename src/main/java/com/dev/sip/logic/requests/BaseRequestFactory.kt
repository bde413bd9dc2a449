/*
 * Builds SIP requests, headers and addresses from one stack's account, IP, port and transport,
 * using factories that are loaded once from the Android NIST implementation. Each subclass
 * instance also keeps a Metadata per account uri with CSeq counters for calls and for OPTIONS.
 * updateCallCseqIfNeed or updateOptsCseqIfNeed must run before the matching increment, so that a
 * new target starts again from 1. Subclasses say what to do when an authorized request is
 * prepared.
 */
package com.dev.sip.logic.requests

import android.gov.nist.javax.sip.Utils
import android.javax.sip.SipFactory
import android.javax.sip.SipProvider
import android.javax.sip.address.Address
import android.javax.sip.address.SipURI
import android.javax.sip.address.URI
import android.javax.sip.header.CSeqHeader
import android.javax.sip.header.CallIdHeader
import android.javax.sip.header.ContactHeader
import android.javax.sip.header.FromHeader
import android.javax.sip.header.MaxForwardsHeader
import android.javax.sip.header.ToHeader
import android.javax.sip.header.ViaHeader
import android.javax.sip.message.Request
import android.javax.sip.message.Response
import com.dev.sip.entities.accounts.SipAccountEntity
import com.dev.sip.logic.stack.SipStackCore

/**
 * Builders of SIP messages, headers and addresses, and the per-account CSeq counters.
 */
abstract class BaseRequestFactory {

    /** The CSeq counters of one account: one for calls, one for OPTIONS. */
    class Metadata(val accountUri: String, val sipProvider: SipProvider) {
        /**
         * The counters start at 0, and each target is kept as "account>target" so that a change
         * can be detected.
         */
        private var callCseq = 0L
        private var optsCseq = 0L
        private var callTarget: String? = null
        private var optsTarget: String? = null

        /** A new target starts its own CSeq space, so the counter restarts. */
        @Synchronized
        fun updateCallCseqIfNeed(accountUri: String, target: URI) {
            // After calling "sip:200@gw", a call to "sip:300@gw" changes the key, so the counter
            // resets and the next increment gives 1; the same target keeps counting up.
            if (callTarget != "$accountUri>$target") callCseq = 0
            callTarget = "$accountUri>$target"
        }

        /**
         * Pre-increment, so the first value after a reset is 1.
         */
        @Synchronized
        fun incrementCallCseq() = ++callCseq

        @Synchronized
        fun updateOptsCseqIfNeed(accountUri: String, target: SipURI) {
            // Works like the call counter, but separately, so OPTIONS never moves the CSeq of
            // calls.
            if (optsTarget != "$accountUri>$target") optsCseq = 0
            optsTarget = "$accountUri>$target"
        }

        @Synchronized
        fun incrementOptsCseq() = ++optsCseq
    }

    /**
     * Belongs to each factory instance rather than the companion, so subclasses keep separate
     * counters.
     */
    private val metadata = java.util.concurrent.ConcurrentHashMap<String, Metadata>()

    abstract fun onAuthRequestPrepared(uri: String)

    /**
     * An entry is reused only for the same provider; a new provider, such as after a stack
     * restart, gets a fresh Metadata with counters at 0.
     */
    fun createMetadataIfNeed(uri: String, provider: SipProvider): Metadata =
        metadata[uri]?.takeIf { it.sipProvider == provider } ?: Metadata(uri, provider).also { metadata[uri] = it }

    fun getMetadata(uri: String): Metadata? = metadata[uri]

    fun createResponse(statusCode: Int, request: Request): Response = messageFactory.createResponse(statusCode, request)

    /** The response's To header, with a new tag unless it has one already. */
    fun generateToHeaderTag(response: Response): ToHeader =
        (response.getHeader(ToHeader.NAME) as ToHeader).apply { if (tag == null) tag = Utils.getInstance().generateTag() }

    val contentTypeHeaderSdp get() = headerFactory.createContentTypeHeader("application", "sdp")

    fun createContactHeader(stack: SipStackCore): ContactHeader {
        // For login 100 this gives "sip:100@<stack ip>:<stack port>;transport=udp", with the
        // transport name in lower case.
        val uri = addressFactory.createSipURI(stack.sipAccount.login, "${stack.ip}:${stack.port}")
        uri.transportParam = stack.sipAccount.transport.name.lowercase()
        return headerFactory.createContactHeader(addressFactory.createAddress(uri))
    }

    fun createSipURI(user: String, host: String): SipURI = addressFactory.createSipURI(user, host)

    /**
     * A URI with no user part, used as the REGISTER Request-URI.
     */
    fun createSipURI(host: String): SipURI = addressFactory.createSipURI(null, host)

    fun createAddress(uri: SipURI): Address = addressFactory.createAddress(uri)

    /**
     * Uses serverAddress without the port, unlike createRequestURI.
     */
    fun createFromAddress(sipAccount: SipAccountEntity) = createAddress(createSipURI(sipAccount.login, sipAccount.serverAddress))

    fun createToAddress(sipAccount: SipAccountEntity, callUri: String) = createAddress(createRequestURI(sipAccount, callUri))

    /** "user@host" is called as it is; a bare "user" is called at the account's server. */
    fun createRequestURI(sipAccount: SipAccountEntity, callUri: String): SipURI =
        if (callUri.contains("@")) createSipURI(callUri.substringBefore('@'), callUri.substringAfter('@'))
        else createSipURI(callUri, "${sipAccount.serverAddress}:${sipAccount.port}")

    fun createRequest(
        requestURI: URI, method: String, callId: CallIdHeader, cSeq: CSeqHeader, from: FromHeader, to: ToHeader,
        via: ViaHeader, maxForwards: MaxForwardsHeader
    ): Request = messageFactory.createRequest(requestURI, method, callId, cSeq, from, to, listOf(via), maxForwards)

    fun createCSeqHeader(seq: Long, method: String): CSeqHeader = headerFactory.createCSeqHeader(seq, method)

    fun createFromHeader(address: Address, tag: String): FromHeader = headerFactory.createFromHeader(address, tag)

    fun createToHeader(address: Address, tag: String?): ToHeader = headerFactory.createToHeader(address, tag)

    fun createViaHeader(stack: SipStackCore): ViaHeader =
        headerFactory.createViaHeader(stack.ip, stack.port, stack.sipAccount.transport.name.lowercase(), null)

    fun createMaxForwardsHeader(maxForwards: Int): MaxForwardsHeader = headerFactory.createMaxForwardsHeader(maxForwards)

    fun createUserAgentHeader(userAgent: String) = headerFactory.createUserAgentHeader(listOf(userAgent))

    fun createAllowHeader(allow: String) = headerFactory.createAllowHeader(allow)

    companion object {
        // The getter runs on each access, but it is read only by the three lazy factories, each
        // once; the path name selects the Android NIST classes.
        private val sipFactory: SipFactory get() = SipFactory.getInstance().apply { pathName = "android.gov.nist" }
        // Each factory is made on first use and shared by all subclasses.
        val messageFactory by lazy { sipFactory.createMessageFactory() }
        val headerFactory by lazy { sipFactory.createHeaderFactory() }
        val addressFactory by lazy { sipFactory.createAddressFactory() }
    }
}
