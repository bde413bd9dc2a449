/*
 * Drives the call's video player: start() first checks the remote and subscriber SDP, removing the
 * player and showing an error text when video cannot be shown, and otherwise plays the device
 * stream with the local video SDP. When playback begins, the preview is hidden, the snapshot and
 * video-capture helpers are told, and an automatic snapshot may be taken. On a player error, the
 * preview comes back, those helpers stop, and start() is retried after a second. The started flag
 * makes repeated start() calls no-ops until the error path clears it.
 */
package ru.brinetia.ktotam.screens.call

import android.view.View
import android.widget.TextView
import com.sup.dev.android.tools.ToolsResources
import com.sup.dev.java.classes.items.Item
import com.sup.dev.java.libs.debug.Debug
import com.sup.dev.java.libs.debug.info
import com.sup.dev.java.tools.ToolsThreads
import ru.brinetia.ktotam.R
import ru.brinetia.ktotam.controllers.ControllerAppSettings
import ru.brinetia.ktotam.controllers.archive.ControllerArchive
import ru.brinetia.ktotam.screens._views.player.player_view.PlayerViewSip

class LogicPlayer(val logicCallSip: RootLogicCallSip) {

    private var started = false

    private val vErrorText: TextView = logicCallSip.vRoot.findViewById(R.id.vErrorText)

    private var isMjpg = false

    private val vPlayer: PlayerViewSip = logicCallSip.vRoot.findViewById(R.id.player)

    init {

        vErrorText.visibility = View.GONE

        vPlayer.setOnPlay {
            info("XCall LogicPlayer vPlayer start")
            // The automatic snapshot runs only when the setting is on and the device loader yields
            // a non-null device; a capture failure is only logged.
            if (ControllerAppSettings.isAutoSnapshot) logicCallSip.call.loaderDevice.get {
                if(it != null) {
                    ControllerArchive.captureSnapshot(it, vPlayer.brinetiaMediaPlayer, true, {}, { Debug.err(it) })
                }


            }
            logicCallSip.logicPreview.hide()
            logicCallSip.logicSnapshot.onPlayerStart()
            // Video capture gets the call audio and the player before onPlayerStart receives the
            // device, which arrives through the asynchronous loader.
            logicCallSip.logicVideoCapture.init(logicCallSip.logicAudio.callAudio, vPlayer)
            logicCallSip.call.loaderDevice.get {
                logicCallSip.logicVideoCapture.onPlayerStart(it)
            }

        }

        vPlayer.setOnError {
            info("XCall LogicPlayer vPlayer ERROR")

            logicCallSip.logicPreview.show()
            logicCallSip.logicSnapshot.stop()
            logicCallSip.logicVideoCapture.stop()

            // The flag is cleared inside the delayed block, so the guard in start() lets the retry
            // through; without it, start() would return at once.
            ToolsThreads.main(1000) {
                started = false
                start()
            }
        }
    }

    fun start() {
        if (started) return
        info("XCall LogicPlayer start is called")
        started = true
        updateOnlyAudioAlert()
        updateMjpgAlert()
        // A removed player gets no play request, so the MJPEG and no-local-video cases stop here.
        if(isMjpg) return
        logicCallSip.call.loaderDevice.get { device ->
            vPlayer.play(device, logicCallSip.call.localSDPVideo)
        }
    }

    private fun updateMjpgAlert() {
        val mjpg = Item(false)

        // MJPEG is detected only when the remote offers exactly one video codec whose name and
        // clock rate contain "jpeg" in any case; codecs [H264, JPEG] leave it false.
        if (logicCallSip.call.remoteSDP?.videoCodecs != null && logicCallSip.call.remoteSDP?.videoCodecs?.size == 1 && logicCallSip.call.remoteSDP?.videoCodecs!![0].getNameAndClockRate().contains("jpeg", true))
            mjpg.a = true

        // The player is dropped when the remote side sends only MJPEG or there is no local video SDP
        isMjpg = mjpg.a || logicCallSip.call.localSDPVideo == null
        if(isMjpg) {
            logicCallSip.vRoot.removeView(vPlayer)
            // The error text is shown only for the MJPEG case; a missing local video SDP removes
            // the player without a message.
            if(mjpg.a) {
                logicCallSip.logicPreview.showError()
                vErrorText.text = ToolsResources.s(R.string.app_error_mjpg)
                vErrorText.visibility = View.VISIBLE
            }
        }
    }

    fun updateOnlyAudioAlert() {

        val audioOnly = logicCallSip.call.sipCall?.sipSubscriber?.sdp?.isOnlyAudio()
        val videoOnly = logicCallSip.call.sipCall?.sipSubscriber?.sdp?.isOnlyVideo()
        // Both checks must be definite, so a missing subscriber or SDP yields null and shows no
        // alert.
        if (audioOnly == true && videoOnly == false) {
            logicCallSip.vRoot.removeView(vPlayer)
            logicCallSip.logicPreview.showError()
            vErrorText.text = ToolsResources.s(R.string.app_error_is_only_audio)
            vErrorText.visibility = View.VISIBLE
        }
    }

    fun release() {
        vPlayer.captureSnapshotAndRelease()
    }


}
