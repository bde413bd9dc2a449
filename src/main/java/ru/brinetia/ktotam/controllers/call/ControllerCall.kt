/*
 * Tracks incoming calls in a shared list and uses the sender's timestamp and the push server clock
 * offset to decide whether each call is still live or becomes a missed-call notification. It also
 * keeps per-sip settings in storage. onCall creates Call objects, and the other call members let
 * calls be looked up, detect a concurrent call, release the rest and clear themselves. playBell
 * and stopBell share bellKey and mMediaPlayer, so only the newest bell can be stopped by key.
 */
package ru.brinetia.ktotam.controllers.call

import android.media.AudioManager
import android.media.RingtoneManager
import android.os.Build

import com.dev.support.settings.SipSettings
import com.sup.dev.android.tools.ToolsStorage
import com.sup.dev.android.tools.ToolsVibration
import com.sup.dev.android.utils.UtilsMediaPlayer
import com.sup.dev.java.libs.debug.Debug
import com.sup.dev.java.libs.debug.err
import com.sup.dev.java.libs.debug.info
import com.sup.dev.java.tools.ToolsThreads

import ru.brinetia.ktotam.controllers.api.device.RDeviceGetByMac
import ru.brinetia.ktotam.controllers.notifications.ControllerNotifications
import ru.brinetia.ktotam.controllers.push.ControllerPush

object ControllerCall {

    val SIP_STORAGE_KEY = "ControllerCall.sipSettings"

    private val calls = ArrayList<Call>()

    var mMediaPlayer:UtilsMediaPlayer? = null

    /**
     * Key of the bell now sounding. playBell sets it from the clock and stopBell sets it to -1,
     * and a timer tick that sees a different value stops itself.
     */
    private var bellKey = 0L

    fun onCall(sip:String, mac: String, time: Long){
        info("XCall ControllerCall onCall sip[$sip] mac[$mac]")
        // Any earlier call from the same sip is released first. A copy is iterated so that changes
        // to calls during release don't disturb the loop.
        for(c in ArrayList(calls))
            if(c.getSip() == sip) c.release()
        if(isTimeCorrect(time) ) {
            val call = makeCall(sip, mac, time)
            // The call starts at once and is checked again after the clock offset is refreshed. If
            // it turns out stale, its missed-call notification is locked, it is released and a
            // lost-call notification is shown instead.
            ControllerPush.updatePushServerTime { if (!isTimeCorrect(time)) {call.lockMissCallNotification();call.release(); showLostCall(mac, time)} }
        }else
            ControllerPush.updatePushServerTime { if (isTimeCorrect(time)) {
                makeCall(sip, mac, time)
            }else{
                showLostCall(mac, time)
            } }
    }

    /**
     * A call is live if it is less than 30 s old on the server clock: with time 100000 and offset
     * 0, now 125000 passes and now 131000 fails.
     */
    private fun isTimeCorrect(time: Long) = System.currentTimeMillis() - ControllerPush.pushServerTimeDif < time + 1000 * 30

    private fun makeCall(sip:String, mac: String, time: Long): Call {
        val call = Call(sip, mac, time)
        calls.add(call)
        return call
    }

    private fun showLostCall(mac:String, time: Long){
        // The timestamp is shifted by the server offset, and if the device lookup fails the
        // notification is shown with no name.
        RDeviceGetByMac(mac)
                .onResponse { ControllerNotifications.showLostCall(it.mDevice.name, time + ControllerPush.pushServerTimeDif) }
                .onError { ControllerNotifications.showLostCall(null, time + ControllerPush.pushServerTimeDif) }
                .send()
    }

    fun getCall(callKey: Long): Call? {
        for (call in ArrayList(calls)) if (call.callKey == callKey) return call
        return null
    }

    fun clearCall(call: Call) {
        info("XCall ControllerCall clearCall call[${call.callKey}]")
        calls.remove(call)
    }

    fun isSecondCall(call: Call):Boolean {
        if (calls.isEmpty()) return false
        // True when any call other than the given one is tracked, even if the given one isn't in
        // the list.
        return if (calls.size != 1) true else calls[0] != call
    }

    fun releaseOthers(call: Call) {
        info("XCall ControllerCall releaseOthers call[${call.callKey}]")
        for (c in ArrayList(calls)) if (c != call) c.release()
    }

    fun getSipSettingsFor(sip: String): SipSettings? {
        for (s in ToolsStorage.getJsonParsables(SIP_STORAGE_KEY, SipSettings::class) as Array<SipSettings>? ?: return null) if (s.sipTag == sip) return s
        return null
    }

    fun addSipSettings(sip: String, s: SipSettings) {
        s.sipTag = sip
        val l = (ToolsStorage.getJsonParsables(SIP_STORAGE_KEY, SipSettings::class) as Array<SipSettings>? ?:  arrayOf())
                .filter { it.sipTag != sip }
                .toMutableList()
        l.add(s)
        ToolsStorage.put(SIP_STORAGE_KEY, l.toTypedArray())
    }

    fun clearSipSettings(){
        ToolsStorage.clear(SIP_STORAGE_KEY)
    }

    fun playBell(call: Call): Long {
        info("XCall ControllerCall playBell")
        val key = System.currentTimeMillis()
        bellKey = key
        try {
            mMediaPlayer?.stop()
            mMediaPlayer = UtilsMediaPlayer()
            mMediaPlayer?.setAudioStreamType(AudioManager.STREAM_RING)
            mMediaPlayer?.isLooping = true
            mMediaPlayer?.play(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
        } catch (e: Exception) {
            err(e)
        }

        // Each tick vibrates while this bell is current. Above Android P it vibrates only if the
        // call has no callNotification.
        ToolsThreads.timerMain(1000) {
            if (bellKey != key) it.unsubscribe()
            else {
                info("XCall ControllerCall vibrate")
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P || call.callNotification == null) ToolsVibration.vibrate()
            }
        }
        return key
    }

    fun stopBell(bellKey: Long) {
        // A stale key is ignored so that an older call can't silence a newer bell.
        if (bellKey != ControllerCall.bellKey) return
        stopBell()
    }

    fun stopBell() {
        info("XCall ControllerCall stopBell")
        bellKey = -1
        try {
            mMediaPlayer?.stop()
        } catch (e: Exception) {
            Debug.err(e)
        }

    }

}
