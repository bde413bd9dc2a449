/*
 * Answers incoming OPTIONS and follows the replies to OPTIONS that were sent.
 * OptionsRequestFactory keeps per-account state: saveRequest records the request and yields the
 * account, the 200 OK lists getDefaultAllow, and onResponseSent is told after sending. On a
 * challenge the account is marked before SipLib.authorize retries.
 */
package com.dev.sip.options

import android.javax.sip.RequestEvent
import android.javax.sip.ResponseEvent
import android.javax.sip.SipProvider
import com.dev.media.utils.log.Logs
import com.dev.sip.lib.SipLib
import com.dev.sip.options.requests.OptionsRequestFactory

/** Answers incoming OPTIONS with 200 OK and the methods the library takes. */
class OptionsManager {

    /**
     * The response goes on the event's server transaction or, when there is none, a new one from
     * the provider that raised the event.
     */
    fun onOptionsRequest(requestEvent: RequestEvent) {
        val sipAccount = OptionsRequestFactory.saveRequest(requestEvent)
        val response = OptionsRequestFactory.create200okResponseForOptions(sipAccount, OptionsRequestFactory.getDefaultAllow())
        (requestEvent.serverTransaction ?: (requestEvent.source as SipProvider).getNewServerTransaction(requestEvent.request)).sendResponse(response)
        OptionsRequestFactory.onResponseSent(sipAccount)
    }

    fun onOkResponse(responseEvent: ResponseEvent) {
        Logs.d(this, "[onOkResponse] ${OptionsRequestFactory.getSipAccount(responseEvent.response)?.uri}")
    }

    fun onNeedAuthorize(responseEvent: ResponseEvent) {
        // A response that maps to no known account skips the marking but is still authorized.
        OptionsRequestFactory.getSipAccount(responseEvent.response)?.let { OptionsRequestFactory.onAuthRequestPrepared(it.uri) }
        if (!SipLib.authorize(responseEvent)) Logs.e(this, "[onNeedAuthorize] credentials refused")
    }

    /**
     * SIP method names as they appear in requests and Allow headers.
     */
    companion object {
        const val INVITE = "INVITE"
        const val ACK = "ACK"
        const val CANCEL = "CANCEL"
        const val BYE = "BYE"
        const val REGISTER = "REGISTER"
        const val OPTIONS = "OPTIONS"
        const val INFO = "INFO"
        const val MESSAGE = "MESSAGE"
    }
}
