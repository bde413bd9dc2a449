/*
 * Drives the snapshot button on the call screen. A click checks that the player is playing,
 * flashes the gate view and disables the button. It then loads the call's device and asks
 * ControllerArchive to capture a frame from the player. On success, onArchive briefly shows a
 * thumbnail that fades out. On failure, onError shows a message for known errors. Either callback
 * re-enables the button. The button is disabled until onPlayerStart, and stop disables it again.
 */
package ru.brinetia.ktotam.screens.call

import android.view.View
import android.widget.ImageView
import com.sup.dev.android.tools.ToolsBitmap
import com.sup.dev.android.tools.ToolsToast
import com.sup.dev.android.tools.ToolsView
import com.sup.dev.android.views.views.ViewIcon
import com.sup.dev.java.libs.debug.err
import com.sup.dev.java.tools.ToolsThreads
import ru.brinetia.ktotam.R
import ru.brinetia.ktotam.controllers.archive.ControllerArchive
import ru.brinetia.ktotam.controllers.archive.StorageNotFoundException
import ru.brinetia.ktotam.model.entities.SnapshotEntity
import ru.brinetia.ktotam.model.exception.OutOfFreeSpaceException
import ru.brinetia.ktotam.model.exception.TimeOutConnectionServerException
import ru.brinetia.ktotam.screens._views.player.player_view.PlayerViewSip
import ru.brinetia.ktotam.screens._views.player.video_control_view.LayoutArc

class LogicSnapshot(val logicCallSip: RootLogicCallSip) {

    private val vArc: LayoutArc = logicCallSip.vRoot.findViewById(R.id.layout_arc)
    private val vGate: View = logicCallSip.vRoot.findViewById(R.id.gate)
    private val vCapture: ViewIcon = logicCallSip.vRoot.findViewById(R.id.snapshot_capture)
    private val vSnapshotMini = logicCallSip.vRoot.findViewById<ImageView>(R.id.snapshot_mini)
    private val vPlayerView = logicCallSip.vRoot.findViewById<PlayerViewSip>(R.id.player)

    init {
        vCapture.setOnClickListener { captureSnapshot() }
        // Touch state of the button is forwarded to the arc layout so its bottom part reflects the
        // press.
        vCapture.setOnTouched { vArc.setFocusBottom(it) }
        vCapture.isEnabled = false
        vGate.visibility = View.GONE
    }

    fun onPlayerStart() {
        vCapture.isEnabled = true
    }

    fun stop() {
        vCapture.isEnabled = false
        vCapture.isFocusable = false
    }

    private fun captureSnapshot() {
        // Without playing video nothing is captured; the message is attached to the thumbnail
        // view.
        if (!vPlayerView.isPlay) {
            ToolsToast.showSnackIfLocked(vSnapshotMini, R.string.app_error_no_video)
            return
        }

        // Flash effect: the gate fades in, then after a 120 delay it fades out over 300.
        ToolsView.fromAlpha(vGate, 100)
        ToolsThreads.main(120) { ToolsView.toAlpha(vGate, 300) }

        // The button stays disabled while a capture is in flight, so clicks cannot start
        // overlapping captures; onArchive or onError turns it back on.
        vCapture.isEnabled = false
        vArc.setActiveBottom(true)
        logicCallSip.call.loaderDevice.get { device ->
            device?.let {
                ControllerArchive.captureSnapshot(device, vPlayerView.brinetiaMediaPlayer, true, { snap -> onArchive(snap) }, { ex -> onError(ex) })
            }
        }
    }

    private fun onArchive(snap: SnapshotEntity) {
        vCapture.isEnabled = true
        vArc.setActiveBottom(false)
        // snap.data holds the encoded image bytes, which are decoded into a bitmap for the
        // thumbnail.
        vSnapshotMini.setImageBitmap(ToolsBitmap.decode(snap.data))
        ToolsView.fromAlpha(vSnapshotMini)
        // The thumbnail stays visible for 600, then fades out, and its bitmap is cleared only once
        // the fade ends.
        ToolsThreads.main(600) {
            ToolsView.toAlpha(vSnapshotMini) {
                vSnapshotMini.setImageBitmap(null)
            }
        }
    }

    private fun onError(ex: java.lang.Exception) {
        vArc.setActiveBottom(false)
        vCapture.isEnabled = true
        err(ex)
        // Only these three exception types produce a message; any other error is just logged by
        // err.
        if (ex is OutOfFreeSpaceException) ToolsToast.showSnackIfLocked(vSnapshotMini, R.string.app_error_archive_snapshot_out_of_free_space)
        else if (ex is TimeOutConnectionServerException) ToolsToast.showSnackIfLocked(vSnapshotMini, R.string.app_error_snapshot_snapshot_time_out_request)
        else if (ex is StorageNotFoundException) ToolsToast.showSnackIfLocked(vSnapshotMini, R.string.app_error_storage_not_found)
    }


}
