/*
 * Adapts SipLib call events to three app callbacks that can be set at any time. Each event is
 * posted to the main thread, where the current callback runs; callbacks left unset do nothing.
 */
package com.dev.support

import com.dev.sip.lib.SipLib
import com.dev.sip.logic.call.`in`.SipInCall

/** The app's callbacks for the calls of one registration, called on the main thread. */
class CallListener : SipLib.CallsListener {

    private var onCallCallback: (SipInCall) -> Unit = {}
    private var onCallCancelCallback: () -> Unit = {}
    private var onCallFinishCallback: () -> Unit = {}

    fun setOnCall(onCall: (SipInCall) -> Unit) {
        onCallCallback = onCall
    }

    fun setOnCallCancel(onCallCancel: () -> Unit) {
        onCallCancelCallback = onCallCancel
    }

    fun setOnCallFinish(onCallFinish: () -> Unit) {
        onCallFinishCallback = onCallFinish
    }

    /**
     * The callback is read when the posted block runs, not when the event arrives.
     */
    override fun onCall(sipInCall: SipInCall) = SipLib.main { onCallCallback(sipInCall) }

    /**
     * Cancel and finish drop the call and pass no argument.
     */
    override fun onCallCancel(sipInCall: SipInCall) = SipLib.main { onCallCancelCallback() }

    override fun onCallFinish(sipInCall: SipInCall) = SipLib.main { onCallFinishCallback() }
}
