package com.dev.support.media.audio

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.media.AudioManager
import android.view.Window
import com.dev.sip.logic.call.`in`.SipInCall
import com.dev.support.settings.ControllerSipSettings
import com.sup.dev.android.tools.ToolsStorage
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.roundToInt

/** The audio of the calls: one CallAudio per call, and the microphone gain (1.0 .. 3.0). */
object ControllerAudio {

    private const val MIC_GAIN_KEY = "ControllerAudio.micGain"

    /** The echo canceller of the player's audio works on 8 kHz, at a moderate aggressiveness. */
    val echoSampleRate = 8000
    val echoAggressiveness = 3

    private val calls = ConcurrentHashMap<String, CallAudio>()

    fun getMicGain() = ToolsStorage.getInt(MIC_GAIN_KEY, 10) / 10f

    fun setMicGain(micGain: Float) = ToolsStorage.put(MIC_GAIN_KEY, (micGain * 10).roundToInt())

    /** Prepares the call's audio; throws with the mic error text when the app may not record. */
    fun onCall(sipCall: SipInCall, window: Window) {
        val context = window.context
        if (context.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            throw SecurityException(context.getString(ControllerSipSettings.micErrorText))
        (context as? Activity)?.volumeControlStream = AudioManager.STREAM_VOICE_CALL
        calls.getOrPut(sipCall.sipSubscriber.callId) { CallAudio(sipCall) }
    }

    /** Starts sending and playing; onRecvAudioTimeout runs when no audio comes in. */
    fun onCallAccept(sipCall: SipInCall, onRecvAudioTimeout: () -> Unit) {
        calls[sipCall.sipSubscriber.callId]?.start(getMicGain(), onRecvAudioTimeout)
    }

    fun onCallEnd(sipCall: SipInCall) {
        calls.remove(sipCall.sipSubscriber.callId)?.onCallEnd()
        sipCall.stopAudio()
    }

    fun getCall(sipCall: SipInCall): CallAudio? = calls[sipCall.sipSubscriber.callId]
}
