/*
 * Sizes and positions the call screen's capture, door-open and cancel buttons, and relays
 * door-open and cancel actions to the SIP call. Door buttons are built by LogicOpen, whose
 * callback sends the chosen door's DTMF tones through openDoor. Icon sizes are set once at
 * construction. Placement is redone whenever the root view's bounds change: portrait stacks the
 * controls at the bottom, landscape moves them to the right edge. initDoors must be called once
 * the call's SIP settings exist.
 */
package ru.brinetia.ktotam.screens.call

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.sup.dev.android.tools.ToolsAndroid
import com.sup.dev.android.tools.ToolsToast
import com.sup.dev.android.tools.ToolsView
import com.sup.dev.android.views.views.ViewIcon
import com.sup.dev.java.libs.debug.err
import com.sup.dev.java.tools.ToolsMath
import com.sup.dev.java.tools.ToolsThreads
import ru.brinetia.ktotam.R

class LogicButtons(val logicCallSip: RootLogicCallSip) {

    //
    //  Views
    //

    private val vCancel = logicCallSip.vRoot.findViewById<ViewIcon>(R.id.vControlsCancel)

    //
    // Logic
    //

    private val logicOpen = LogicOpen(logicCallSip, logicCallSip.vRoot) {
        // The selected door's DTMF string is what gets sent over the call to open it.
        openDoor(it.dtmf)
    }

    //
    //  Init
    //

    init {
        // Placement is recomputed only when the root's bounds actually moved, so the requestLayout
        // posted by updateLayout does not re-enter it on a pass with unchanged bounds.
        logicCallSip.vRoot.addOnLayoutChangeListener { _, l, t, r, b, oldL, oldT, oldR, oldB -> if (l != oldL || t != oldT || r != oldR || b != oldB) updateLayout() }
        vCancel.setOnClickListener { cancel() }
        // Runs only here, so sizes come from the orientation at construction time.
        updateIconsSizes()
    }

    /**
     * Forwards to LogicOpen, which reads sipSettings and needs at least three door entries.
     */
    fun initDoors() {
        logicOpen.initDoors()
    }

    private fun updateIconsSizes() {

        // Portrait uses screen width and landscape uses screen height.
        val screenSize = if (ToolsAndroid.isScreenPortrait()) ToolsAndroid.getScreenW() else ToolsAndroid.getScreenH()

        //  capture buttons

        val donBeBigger = ToolsView.dpToPx(64)
        // Capture buttons get 13% of that dimension, capped at 64dp. Example: 1080 px wide at
        // density 3 gives 140.4 px against a 192 px cap, so 140 px.
        val initSize = screenSize / 100F * 13

        val size = ToolsMath.min(initSize, donBeBigger).toInt()

        val vVideoCapture = logicCallSip.vRoot.findViewById<View>(R.id.video_capture)
        val vSnapshotCapture = logicCallSip.vRoot.findViewById<View>(R.id.snapshot_capture)

        vSnapshotCapture.layoutParams.width = size
        vSnapshotCapture.layoutParams.height = size

        vVideoCapture.layoutParams.width = size
        vVideoCapture.layoutParams.height = size

        // open and cancel buttons

        val dontBeBiggerSmall = ToolsView.dpToPx(96)
        // Open and cancel buttons get 20%, capped at 96dp. On the same screen that is 216 px
        // against a 288 px cap, so 216 px.
        val initSizeSmall = screenSize / 100F * 20

        val sizeSmall = ToolsMath.min(initSizeSmall, dontBeBiggerSmall).toInt()

        val vOpenMain = logicCallSip.vRoot.findViewById<View>(R.id.open_main)
        val vOpen1 = logicCallSip.vRoot.findViewById<View>(R.id.open_1)
        val vOpen2 = logicCallSip.vRoot.findViewById<View>(R.id.open_2)
        val vOpen3 = logicCallSip.vRoot.findViewById<View>(R.id.open_3)
        val vCancel = logicCallSip.vRoot.findViewById<View>(R.id.vControlsCancel)

        vOpenMain.layoutParams.width = sizeSmall
        vOpenMain.layoutParams.height = sizeSmall

        vOpen1.layoutParams.width = sizeSmall
        vOpen1.layoutParams.height = sizeSmall

        vOpen2.layoutParams.width = sizeSmall
        vOpen2.layoutParams.height = sizeSmall

        vOpen3.layoutParams.width = sizeSmall
        vOpen3.layoutParams.height = sizeSmall

        vCancel.layoutParams.width = sizeSmall
        vCancel.layoutParams.height = sizeSmall
    }

    private fun openDoor(dtmf: String) {
        // DTMF goes out at once if the call started more than 2 s ago. Otherwise it waits a full
        // 2000 ms. Example: a press 500 ms after start is sent about 2.5 s after start.
        if(logicCallSip.call.sipCallStartTime < System.currentTimeMillis()-2000) openDoorNow(dtmf)
        else ToolsThreads.main(2000) {
            openDoorNow(dtmf)
        }
    }

    private fun openDoorNow(dtmf: String) {
        // If sipCall is null, nothing is sent. Send failures are only logged.
        logicCallSip.call.sipCall?.sendDtmf(dtmf, { }, { _, e ->
            err("[openDoor] err: $e;")
        })
    }

    private fun cancel() {
        // The call is cancelled before the hosting activity closes. The cast throws if the root
        // view's context is not an ActivityCall.
        logicCallSip.call.cancel()
        (logicCallSip.vRoot.context as ActivityCall).finish()
    }


    fun updateLayout() {
        val vMarginContainer: View = logicCallSip.vRoot.findViewById(R.id.margin_container)
        val vControlsContainer: View = logicCallSip.vRoot.findViewById(R.id.controls_container)
        val vVPanel: View = logicCallSip.vRoot.findViewById(R.id.open_container)
        val vControlsCancel: View = logicCallSip.vRoot.findViewById(R.id.vControlsCancel)
        val vArc: View = logicCallSip.vRoot.findViewById(R.id.layout_arc)
        val portrait = ToolsAndroid.isScreenPortrait()
        val accepted = logicCallSip.call.isCallAccepted

        // With an accepted call, a 132dp gap is kept below the controls in portrait and to their
        // right in landscape. Before acceptance, only portrait keeps the bottom gap.
        if (accepted) {
            val margin: Int = ToolsView.dpToPx(132).toInt()
            if(portrait) vMarginContainer.setPadding(0,0,0, margin)
            else vMarginContainer.setPadding(0,0,margin,0)
        } else {
            if(portrait) vMarginContainer.setPadding(0,0,0, ToolsView.dpToPx(132).toInt())
            else vMarginContainer.setPadding(0,0,0, 0)
        }

        (vControlsContainer.layoutParams as FrameLayout.LayoutParams).gravity =
                Gravity.CENTER or if (portrait) Gravity.BOTTOM else Gravity.RIGHT

        (vControlsContainer.layoutParams as FrameLayout.LayoutParams).setMargins(
                0,
                0,
                if (portrait) 0 else ToolsView.dpToPx(28).toInt(),
                if (portrait) ToolsView.dpToPx(28).toInt() else 0
        )

        (vVPanel.layoutParams as ViewGroup.MarginLayoutParams).setMargins(
                0,
                0,
                if (portrait) 0 else ToolsView.dpToPx(12).toInt(),
                if (portrait) ToolsView.dpToPx(12).toInt() else 0
        )

        (vControlsCancel.layoutParams as ViewGroup.MarginLayoutParams).setMargins(
                0,
                0,
                if (portrait) 0 else ToolsView.dpToPx(12).toInt(),
                if (portrait) ToolsView.dpToPx(12).toInt() else 0
        )

        (vArc.layoutParams as ViewGroup.MarginLayoutParams).setMargins(
                if (portrait) ToolsView.dpToPx(24).toInt() else 0,
                if (portrait) 0 else ToolsView.dpToPx(24).toInt(),
                if (portrait) ToolsView.dpToPx(24).toInt() else 0,
                if (portrait) 0 else ToolsView.dpToPx(24).toInt()
        )

        // Posts a layout request on the main thread so the changed padding and layout params take
        // effect.
        ToolsThreads.main(true) {
            logicCallSip.vRoot.requestLayout()
        }
    }

    /**
     * Shows the call-stopped message on the root view, then ends the call and the screen like the
     * cancel button.
     */
    private fun onError() {
        ToolsToast.showSnackIfLocked(logicCallSip.vRoot, R.string.app_error_call_stop)
        cancel()
    }
}
