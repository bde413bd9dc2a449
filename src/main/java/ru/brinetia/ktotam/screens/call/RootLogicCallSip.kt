/*
 * Coordinates the SIP call screen. It builds one logic object per feature, each given this root
 * for access to vRoot and call. It then routes call events, hardware keys and teardown to them.
 * The accepted flag makes onCallAccepted run once and gates key forwarding to audio.
 * onCallAccepted shows the connection splash if media has not started, and onCallStarted later
 * hides it and starts audio, capture and the player.
 */
package ru.brinetia.ktotam.screens.call

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import com.sup.dev.android.tools.ToolsView
import com.sup.dev.java.libs.debug.info
import com.sup.dev.java.tools.ToolsThreads
import ru.brinetia.ktotam.R
import ru.brinetia.ktotam.controllers.call.Call
import ru.brinetia.ktotam.screens._views.player.video_control_view.LogicVideoCaptureSip

class RootLogicCallSip(val vRoot: ViewGroup, val call: Call) {

    /**
     * Set only in onCallAccepted and never reset here.
     */
    var accepted = false

    val logicBell = LogicBell(this)
    var logicButtons = LogicButtons(this)
    val logicPreview = LogicPreview(this)
    val logicSnapshot = LogicSnapshot(this)
    val logicPlayer = LogicPlayer(this)
    val logicAudio = LogicAudio(this)
    val logicVideoCapture = LogicVideoCaptureSip(vRoot)

    val vBell: View = vRoot.findViewById(R.id.vContainerBell)
    val vCall: View = vRoot.findViewById(R.id.controls_container)
    val vConnectionSplash: View = vRoot.findViewById(R.id.vConnectionSplash)

    init {
        // Call controls and the connection splash stay hidden until the call is accepted.
        vCall.visibility = View.GONE
        vConnectionSplash.visibility = View.GONE
    }

    fun onGuiAccept() {
        call.accept()
        logicButtons.updateLayout()
    }

    /**
     * Cancels the call and closes the screen; vRoot's context must be an ActivityCall, or the cast
     * throws.
     */
    fun onGuiCancel() {
        call.cancel()
        (vRoot.context as ActivityCall).finish()
    }

    fun startEarlyMedia() {
        info("XCall LogicCallSip startEarlyMedia")
        logicPlayer.start()
    }

    fun onCallAccepted(animation: Boolean) {

        // Repeated accept events are ignored, so doors, layout and bell release run once.
        if (accepted) return
        accepted = true

        info("XCall LogicCallSip Call[${call.callKey}] onCallAccepted")

        logicButtons.initDoors()
        logicButtons.updateLayout()

        if (animation) {
            // With animation, the bell is released only after its fade-out finishes while the
            // controls fade in.
            ToolsView.toAlpha(vBell) { logicBell.release() }
            ToolsView.fromAlpha(vCall)
        } else {
            logicBell.release()
            vBell.visibility = View.GONE
            vCall.visibility = View.VISIBLE
        }

        // If media has not started yet, the splash is shown until onCallStarted hides it;
        // otherwise the player starts at once.
        if (!call.isCallStarted) {
            ToolsThreads.main(true) {
                ToolsView.fromAlpha(vConnectionSplash)
            }
        } else {
            info("XCall LogicCallSip onCallAccepted (start player)")
            logicPlayer.start()
        }
    }

    fun onCallStarted() {
        info("XCall LogicCallSip onCallStarted")
        logicAudio.start()
        // Video often plays before the answer, when the capture got no call audio yet.
        logicVideoCapture.init(logicAudio.callAudio, vRoot.findViewById(R.id.player))
        logicPlayer.start()
        vConnectionSplash.visibility = View.GONE
    }

    fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // Key events reach audio only after acceptance; before that they are reported as
        // unhandled.
        return accepted && logicAudio.onKeyUp(keyCode, event)
    }

    fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (event != null && event.action == KeyEvent.ACTION_DOWN) {
            // Headset hook, play and pause act as one toggle: accept an unanswered call, or hang
            // up an accepted one.
            if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
                if (!accepted) onGuiAccept()
                else onGuiCancel()
            }
        }
        return accepted && logicAudio.onKeyDown(keyCode, event)
    }

    /**
     * Feature logic is released first and the call itself last.
     */
    fun release() {
        logicBell.release()
        logicPlayer.release()
        logicAudio.release()
        logicVideoCapture.stop()
        logicSnapshot.stop()
        call.release()
    }

}
