/*
 * Ties accounts, stacks and callbacks together and runs them. register and unregister build a
 * REGISTER and pass it to send, which files the callback in pending under the Call-ID plus the
 * CSeq method. Transactions takes the matching final response or timeout, retries a 401 or 407
 * once with credentials, and then resolves that callback. Calls answers the INVITE, CANCEL, BYE
 * and INFO requests of incoming calls and reports them to the listener that register stored under
 * the account's uri. Blocking work runs on one background thread, and results go back to the main
 * thread.
 */
package com.dev.sip.lib

import android.gov.nist.javax.sip.Utils
import android.javax.sip.Dialog
import android.javax.sip.RequestEvent
import android.javax.sip.ResponseEvent
import android.javax.sip.ServerTransaction
import android.javax.sip.SipProvider
import android.javax.sip.TimeoutEvent
import android.javax.sip.header.AuthorizationHeader
import android.javax.sip.header.CSeqHeader
import android.javax.sip.header.FromHeader
import android.javax.sip.header.ProxyAuthorizationHeader
import android.javax.sip.header.ToHeader
import android.javax.sip.message.Message
import android.javax.sip.message.Request
import android.javax.sip.message.Response
import com.dev.media.utils.NetHelper
import com.dev.media.utils.log.Logs
import com.dev.sip.Constants
import com.dev.sip.calls.ControllerCalls
import com.dev.sip.calls.requests.CallRequestFactory
import com.dev.sip.entities.accounts.SipAccountEntity
import com.dev.sip.exceptions.SipResponseException
import com.dev.sip.exceptions.TimeoutResponseServerException
import com.dev.sip.logic.call.`in`.SipInCall
import com.dev.sip.logic.call.`in`.SipInCallSettings
import com.dev.sip.logic.requests.BaseRequestFactory
import com.dev.sip.logic.requests.RequestManager
import com.dev.sip.logic.stack.ControllerSipStacks
import com.dev.sip.logic.stack.SipStackCore
import com.dev.sip.messages.MessagesManager
import com.dev.sip.messages.requests.MessagesRequestManager
import com.dev.sip.options.OptionsManager
import com.dev.sip.options.requests.OptionsRequestManager
import com.dev.sip.utils.HeadersUtils
import java.util.concurrent.ConcurrentHashMap

/**
 * The library's entry point: registration of accounts (REGISTER with digest authentication),
 * incoming calls (INVITE, CANCEL, BYE, INFO) handed to the account's listener, and the requests
 * the library sends itself, each answered through its callback.
 */
object SipLib {

    interface InitP2PCallback {
        fun onSuccess(sipAccount: SipAccountEntity)
    }

    interface RemoveP2PCallback {
        fun onComplete()
    }

    /**
     * onCall comes after the INVITE has been answered with 183 or 180, onCallCancel after a
     * CANCEL, and onCallFinish after a BYE from the other side.
     */
    interface CallsListener {
        fun onCall(sipInCall: SipInCall)
        fun onCallCancel(sipInCall: SipInCall)
        fun onCallFinish(sipInCall: SipInCall)
    }

    /**
     * With one thread, blocks passed to async run one at a time in the order they were submitted.
     */
    private val executor = java.util.concurrent.Executors.newSingleThreadExecutor()

    /** Runs SIP work off the main thread, in order. */
    fun async(block: () -> Unit) = executor.execute {
        // A failing block is only logged, so its caller hears nothing, and the blocks queued after
        // it still run.
        try {
            block()
        } catch (e: Exception) {
            Logs.e(this, "[async] $e")
        }
    }

    /**
     * Posts to the main looper and returns at once; the block runs later.
     */
    fun main(block: () -> Unit) {
        android.os.Handler(android.os.Looper.getMainLooper()).post(block)
    }

    /**
     * Seconds requested by register; it stays 3600 until init sets another value.
     */
    private var expiry = 3600
    private val listeners = ConcurrentHashMap<String, CallsListener>()
    /**
     * Holds one callback per Call-ID and method, so a second request with the same pair replaces
     * the first callback, which then never runs.
     */
    private val pending = ConcurrentHashMap<String, (Response?, Exception?) -> Unit>()

    fun init(expiry: Int) {
        this.expiry = expiry
        // Fills the managers only while the list is empty, so calling init again only changes
        // expiry.
        if (RequestManager.managers.isEmpty()) RequestManager.managers.addAll(
            listOf(OptionsRequestManager(OptionsManager()), MessagesRequestManager(MessagesManager()), Transactions, Calls)
        )
    }

    /** Registers the account for [expiry] seconds; its incoming calls go to the listener. */
    fun register(sipAccount: SipAccountEntity, listener: CallsListener, onResult: (Exception?) -> Unit) {
        try {
            // The stack must exist before getStack, and the listener is stored before the REGISTER
            // goes out. onResult gets null for a 2xx response and the exception otherwise,
            // including errors thrown right here.
            ControllerSipStacks.initStack(sipAccount)
            val stack = ControllerSipStacks.getStack(sipAccount)!!
            listeners[sipAccount.uri] = listener
            send(stack.sipProvider, RegisterRequestFactory.createRegisterRequest(stack, expiry)) { _, e -> onResult(e) }
        } catch (e: Exception) {
            onResult(e)
        }
    }

    /** Removes the account's binding (REGISTER with Expires 0), then stops its stack. */
    fun unregister(sipAccount: SipAccountEntity, onResult: (Exception?) -> Unit) {
        // Removed first, so any INVITE that arrives after this is answered with 486 by onInvite.
        listeners.remove(sipAccount.uri)
        // With no stack there is nothing to unregister, so this counts as success.
        val stack = ControllerSipStacks.getStack(sipAccount) ?: return onResult(null)
        try {
            // The stack is stopped only once the REGISTER with Expires 0 gets its result, whether
            // success, error or timeout.
            send(stack.sipProvider, RegisterRequestFactory.createRegisterRequest(stack, 0)) { _, e ->
                ControllerSipStacks.stopStack(sipAccount)
                onResult(e)
            }
        } catch (e: Exception) {
            ControllerSipStacks.stopStack(sipAccount)
            onResult(e)
        }
    }

    /**
     * Responses carry the same Call-ID and CSeq method as their request, so both map to one key:
     * Call-ID "abc" with REGISTER gives "abcREGISTER". A message with no CSeq header makes the
     * cast fail.
     */
    private fun key(message: Message) = HeadersUtils.getCallId(message) + (message.getHeader(CSeqHeader.NAME) as CSeqHeader).method

    fun send(provider: SipProvider, request: Request, callback: (Response?, Exception?) -> Unit) {
        // The callback is filed before sending, so even a very fast response finds it.
        pending[key(request)] = callback
        provider.getNewClientTransaction(request).sendRequest()
    }

    fun sendInDialog(sipAccount: SipAccountEntity, dialog: Dialog, request: Request, callback: (Response?, Exception?) -> Unit) {
        pending[key(request)] = callback
        // Sends inside the dialog through the account's stack; if that stack is gone, the !!
        // throws.
        dialog.sendRequest(ControllerSipStacks.getStack(sipAccount)!!.sipProvider.getNewClientTransaction(request))
    }

    /**
     * Re-sends a challenged request with credentials. A request that already carried them is not
     * tried again, so false means the credentials were refused.
     */
    fun authorize(responseEvent: ResponseEvent): Boolean {
        // A request that already has either credentials header is not retried, which stops a loop
        // of challenges.
        val request = responseEvent.clientTransaction?.request ?: return false
        if (request.getHeader(AuthorizationHeader.NAME) != null || request.getHeader(ProxyAuthorizationHeader.NAME) != null) return false
        // The stack is chosen by the From URI, which is the account that sent the request.
        val stack = ControllerSipStacks.getStack(HeadersUtils.getAddressUriWithoutPrefix(request.getHeader(FromHeader.NAME) as FromHeader))
            ?: return false
        // The pending entry is kept, so the final response of the retried request, matched by
        // Call-ID and method, resolves the original callback.
        stack.authenticationHelper.handleChallenge(responseEvent.response, responseEvent.clientTransaction, stack.sipProvider, 5).sendRequest()
        return true
    }

    private object RegisterRequestFactory : BaseRequestFactory() {
        fun createRegisterRequest(stack: SipStackCore, expires: Int): Request {
            val account = stack.sipAccount
            // Each REGISTER gets a new Call-ID and CSeq 1. The Request-URI is the server and port
            // without a user, and From and To are both the account's address, with a tag only on
            // From.
            val request = createRequest(
                createSipURI("${account.serverAddress}:${account.port}"), Request.REGISTER, stack.sipProvider.newCallId,
                createCSeqHeader(1, Request.REGISTER), createFromHeader(createFromAddress(account), Utils.getInstance().generateTag()),
                createToHeader(createFromAddress(account), null), createViaHeader(stack), createMaxForwardsHeader(70)
            )
            request.addHeader(createContactHeader(stack))
            request.addHeader(headerFactory.createExpiresHeader(expires))
            request.addHeader(createUserAgentHeader(Constants.SIP_USER_AGENT))
            return request
        }

        /**
         * REGISTER needs no per-target setup here.
         */
        override fun onAuthRequestPrepared(uri: String) {}
    }

    /** The responses and timeouts of the requests sent through [send]. */
    private object Transactions : RequestManager() {
        override fun processRequest(requestEvent: RequestEvent) {}

        override fun processResponse(responseEvent: ResponseEvent) {
            val response = responseEvent.response
            // Only responses that have a pending callback are handled, and 1xx responses are
            // skipped so the callback waits for a final one.
            if (!isNeedToHandleMessage(response) || response.statusCode < 200) return
            // After a successful retry the callback keeps waiting. A 401 that comes back even with
            // credentials falls through and ends as a SipResponseException.
            if ((response.statusCode == Response.UNAUTHORIZED || response.statusCode == Response.PROXY_AUTHENTICATION_REQUIRED) && authorize(responseEvent)) return
            // The entry is removed before it is invoked, so each callback runs at most once: a 200
            // gives (response, null), and a 403 gives (response, SipResponseException(403,
            // reason)).
            pending.remove(key(response))?.invoke(response, if (response.statusCode < 300) null else SipResponseException(response.statusCode, response.reasonPhrase))
        }

        override fun processTimeout(timeoutEvent: TimeoutEvent) {
            val request = timeoutEvent.clientTransaction?.request ?: return
            // A timeout reaches the callback with no response and a
            // TimeoutResponseServerException.
            pending.remove(key(request))?.invoke(null, TimeoutResponseServerException())
        }

        override fun isNeedToHandleMessage(message: Message) = pending.containsKey(key(message))
    }

    /** Incoming calls: INVITE, ACK, CANCEL, BYE and INFO of the calls. */
    private object Calls : RequestManager() {
        private val METHODS = listOf(Request.INVITE, Request.ACK, Request.CANCEL, Request.BYE, Request.INFO)

        override fun processRequest(requestEvent: RequestEvent) {
            val request = requestEvent.request
            // ACK gets no response in SIP, so it is only filtered out here.
            if (!isNeedToHandleMessage(request) || request.method == Request.ACK) return
            // Uses the transaction the stack made for the request, else creates one.
            val transaction = requestEvent.serverTransaction ?: (requestEvent.source as SipProvider).getNewServerTransaction(request)
            val call = ControllerCalls.getCall(request)
            if (request.method != Request.INVITE && call == null)
                // Any CANCEL, BYE or INFO for an unknown call gets 481, so the code below can rely
                // on call being set.
                return transaction.sendResponse(CallRequestFactory.createResponse(Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST, request))
            when (request.method) {
                // An INVITE for a call that already exists gets no further response here.
                Request.INVITE -> if (call == null) onInvite(request, transaction)
                // INFO is answered 200 OK and its body is not read.
                Request.INFO -> transaction.sendResponse(CallRequestFactory.createResponse(Response.OK, request))
                Request.CANCEL -> {
                    transaction.sendResponse(CallRequestFactory.create200okResponseForCancel(request))
                    // The factory may return no 487; when it does return one, it ends the pending
                    // INVITE on the call's own server transaction.
                    CallRequestFactory.create487requestTerminatedResponseForCancel(request)?.let { call!!.serverTransaction?.sendResponse(it) }
                    end(request) { listener, inCall -> listener.onCallCancel(inCall) }
                }
                Request.BYE -> {
                    transaction.sendResponse(CallRequestFactory.create200okResponseForBye(request))
                    end(request) { listener, inCall -> listener.onCallFinish(inCall) }
                }
            }
        }

        private fun onInvite(request: Request, transaction: ServerTransaction) {
            // 100 Trying goes out before any lookup or socket setup.
            transaction.sendResponse(CallRequestFactory.create100TryingResponse(request))
            // The account's stack is looked up from the To and From URIs of the INVITE.
            val stack = ControllerSipStacks.getStack(
                HeadersUtils.getAddressUriWithoutPrefix(request.getHeader(ToHeader.NAME) as ToHeader),
                HeadersUtils.getAddressUriWithoutPrefix(request.getHeader(FromHeader.NAME) as FromHeader)
            )
            val listener = stack?.let { listeners[it.sipAccount.uri] }
            // An INVITE for an account that has no stack or no listener, for example after
            // unregister, gets 486.
            if (stack == null || listener == null) return transaction.sendResponse(CallRequestFactory.create486BusyHereResponse(request))

            val subscriber = ControllerCalls.getSipSubscriber(request, HeadersUtils.getSdp(request))
            // Each call gets two fresh local ports; the SipInCall constructor opens its sockets
            // and builds localSdp.
            val inCall = ControllerCalls.addInCallEntity(subscriber, stack.sipAccount, SipInCallSettings(NetHelper.getFreePort(), NetHelper.getFreePort()))
            // An offer is answered at once with 183 and the local SDP, so the door station's
            // early media (video before the answer) can start; an INVITE without an offer rings.
            val sdp = inCall.localSdp
            val response = when {
                sdp != null -> CallRequestFactory.create183SessionProgressResponse(request, sdp)
                subscriber.sdp == null -> CallRequestFactory.create180RingingResponse(request)
                else -> {
                    ControllerCalls.removeInCallEntity(subscriber.callId)
                    val notAcceptable = CallRequestFactory.createResponse(Response.NOT_ACCEPTABLE_HERE, request)
                    return transaction.sendResponse(notAcceptable.apply { setHeader(CallRequestFactory.generateToHeaderTag(this)) })
                }
            }
            // The transaction and dialog are kept on the call, because accept and cancel answer
            // through them later.
            ControllerCalls.getCall(request)!!.apply {
                serverTransaction = transaction
                serverDialog = transaction.dialog
            }
            transaction.sendResponse(response)
            Logs.d(this, "[onInvite] ${subscriber.callId} from ${subscriber.from}")
            // The listener hears about the call only after the 183 or 180 has been sent.
            listener.onCall(inCall)
        }

        private fun end(request: Request, notify: (CallsListener, SipInCall) -> Unit) {
            // The call entity is read before removeCall, and the listener is found through its
            // account; an unregistered account is not notified.
            val inCall = ControllerCalls.getInCallEntity(request)
            ControllerCalls.removeCall(request)
            inCall?.let { listeners[it.sipAccount.uri]?.let { listener -> notify(listener, it) } }
        }

        override fun processResponse(responseEvent: ResponseEvent) {}

        override fun processTimeout(timeoutEvent: TimeoutEvent) {}

        /**
         * Only requests count, and only those whose CSeq method is one of METHODS; responses
         * always go to other managers.
         */
        override fun isNeedToHandleMessage(message: Message) =
            message is Request && (message.getHeader(CSeqHeader.NAME) as CSeqHeader?)?.method in METHODS
    }
}
