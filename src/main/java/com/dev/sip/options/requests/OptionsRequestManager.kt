/*
 * Dispatches OPTIONS-related SIP events to OptionsManager. Incoming requests are not filtered by
 * CSeq, so any request whose method is OPTIONS goes to onOptionsRequest. Responses pass the CSeq
 * filter and are handled only for 200 and auth challenges. Timeouts are only logged.
 */
package com.dev.sip.options.requests

import android.javax.sip.RequestEvent
import android.javax.sip.ResponseEvent
import android.javax.sip.TimeoutEvent
import android.javax.sip.header.CSeqHeader
import android.javax.sip.message.Message
import android.javax.sip.message.Request
import android.javax.sip.message.Response

import com.dev.media.utils.log.Logs
import com.dev.sip.logic.requests.RequestManager
import com.dev.sip.options.OptionsManager

class OptionsRequestManager(private val optionsManager: OptionsManager) : RequestManager() {

    override fun processRequest(requestEvent: RequestEvent) {
        val request = requestEvent.request
        val method = request.method
        // Requests with any other method are ignored.
        when (method) {
            Request.OPTIONS -> optionsManager.onOptionsRequest(requestEvent)
        }
    }

    override fun processResponse(responseEvent: ResponseEvent) {
        val response = responseEvent.response
        if (!isNeedToHandleMessage(response)) return
        Logs.d(this, "RESPONSE: \r\n" + response + "\r\n ")

        val statusCode = response.statusCode
        // Any other status code is logged but leads to no callback.
        when (statusCode) {
            Response.OK -> optionsManager.onOkResponse(responseEvent)
            Response.PROXY_AUTHENTICATION_REQUIRED, Response.UNAUTHORIZED -> optionsManager.onNeedAuthorize(responseEvent)
        }
    }

    override fun processTimeout(timeoutEvent: TimeoutEvent) {
        val request = timeoutEvent.clientTransaction.request
        if (!isNeedToHandleMessage(request)) return
        // Only logged: OptionsManager gets no callback for a timed-out OPTIONS request.
        Logs.e(this, "TIMEOUT: \r\n " + request + "\r\n ")
    }

    /**
     * A message counts only if its CSeq method is OPTIONS, and a missing header gives false.
     */
    override fun isNeedToHandleMessage(message: Message): Boolean =
        message.getHeader(CSeqHeader.NAME) != null && (message.getHeader(CSeqHeader.NAME) as CSeqHeader).method == Request.OPTIONS
}
