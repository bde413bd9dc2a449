/*
 * Fits the base video-capture control to a SIP call. The constructor binds the time views, hides
 * the timer container and makes the capture button toggle recording. Audio frames and the player
 * come from a CallAudio and a PlayerViewSip that are passed in later through init. init must run
 * before the audio-callback setters or getPlayer, because those use !! on both references and
 * throw if they are still null.
 */
package ru.brinetia.ktotam.screens._views.player.video_control_view

import android.view.View
import android.widget.TextView

import com.dev.support.media.audio.CallAudio
import com.sup.dev.android.views.views.ViewCircleImage
import com.sup.dev.java.classes.callbacks.Callback1

import ru.brinetia.bewardmediaplayer.BrinetiaMediaPlayer
import ru.brinetia.ktotam.R
import ru.brinetia.ktotam.screens._views.player.player_view.PlayerViewSip

class LogicVideoCaptureSip(view: View) : LogicVideoCapture(view) {

    private var callAudio: CallAudio? = null
    private var vPlayerSip: PlayerViewSip? = null

    init {

        vTime = view.findViewById(R.id.time)
        vTimeIcon = view.findViewById(R.id.time_icon)
        vTimeContainer = view.findViewById(R.id.container_time)
        vTimeContainer.visibility = View.GONE

        vCapture.setOnClickListener { toggleStart() }

        stop()
    }

    fun init(callAudio: CallAudio?, vPlayerSip: PlayerViewSip?) {
        this.callAudio = callAudio
        this.vPlayerSip = vPlayerSip
    }

    override fun startCapture(onStart: Callback1<LogicVideoCapture.VideoInfo?>) {
        // Replies at once, without any device setup, with the fixed DEF_ bit rate, frame rate and
        // I-frame interval.
        onStart.callback(VideoInfo(DEF_BIT_RATE, DEF_FRAME_RATE, DEF_I_FRAME_INTERVAL))
    }

    override fun setInputAudioCallback(callback: Callback1<ByteArray?>) {
        callAudio!!.setOnInputFrame(callback)
    }

    override fun setOutputAudioCallback(callback: Callback1<ByteArray?>) {
        callAudio!!.setOnOutputFrame(callback)
    }

    override fun getPlayer(): BrinetiaMediaPlayer {
        return vPlayerSip!!.brinetiaMediaPlayer
    }
}
