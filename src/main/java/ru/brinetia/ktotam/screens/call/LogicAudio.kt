/*
 * Chooses which audio stream the current SIP call plays through and routes the hardware volume
 * keys to that stream. start fetches the call's CallAudio and then sets up two inputs. A proximity
 * callback switches output to STREAM_VOICE_CALL when it reports true and to STREAM_MUSIC
 * otherwise. A Bluetooth SCO subscription records whether a headset is active, and while one is,
 * proximity switching is ignored. start must run before onKeyDown can do anything, and release
 * ends the call audio and drops both listeners.
 */
package ru.brinetia.ktotam.screens.call

import android.content.Context
import android.media.AudioManager
import android.view.KeyEvent
import com.dev.support.media.audio.CallAudio
import com.dev.support.media.audio.ControllerAudio
import com.sup.dev.android.app.SupAndroid
import com.sup.dev.android.models.EventBluetoothScoStateChanged
import com.sup.dev.android.utils.UtilsProximity
import com.sup.dev.java.libs.eventBus.EventBus
import com.sup.dev.java.libs.eventBus.EventBusSubscriber

class LogicAudio(
    val logicCallSip: RootLogicCallSip
) {

    var proximitry: UtilsProximity? = null
    var callAudio: CallAudio? = null
    var eventBus: EventBusSubscriber? = null
    /**
     * Set only by the SCO event, and while true the proximity callback changes nothing.
     */
    var headsetConnected = false

    fun start() {
        callAudio = ControllerAudio.getCall(logicCallSip.call.sipCall!!)!!
        proximitry = UtilsProximity {
            if (headsetConnected) return@UtilsProximity
            callAudio!!.outStreamType = if (it) AudioManager.STREAM_VOICE_CALL else AudioManager.STREAM_MUSIC
        }
        eventBus = EventBus.subscribe(EventBluetoothScoStateChanged::class) {
            // Every SCO state change resets output to STREAM_MUSIC, whether the headset became
            // active or inactive.
            callAudio!!.outStreamType = AudioManager.STREAM_MUSIC
            headsetConnected = it.active
        }
    }


    fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) && callAudio != null) {
            val mAudioManager = SupAndroid.appContext!!.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Adjusts whichever stream is currently selected for output, so the keys follow any
            // proximity or SCO switch, and FLAG_SHOW_UI shows the system volume panel.
            mAudioManager.adjustStreamVolume(callAudio!!.outStreamType, if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) AudioManager.ADJUST_LOWER else AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI)
            return true
        }
        return false
    }

    fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // Consumes volume key releases even before start, so the matching key-up never reaches
        // other handlers.
        return keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
    }

    fun release(){
        if (callAudio != null) callAudio!!.onCallEnd()
        proximitry?.release()
        eventBus?.unsubscribe()
    }

}
