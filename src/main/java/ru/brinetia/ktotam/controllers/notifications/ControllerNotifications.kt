/*
 * Posts user-facing notifications about SIP registration, audio codec, call-accept and
 * call-outcome events on a high-importance sound channel. Short messages go through post, while
 * the codec error and lost calls build a NotificationX with a big-text body so long text can
 * expand. Every path skips posting while the do-not-disturb end time in ControllerAppSettings is
 * still in the future. Each notification uses the same icon, app title, tag and an intent that
 * opens AppActivity.
 */
package ru.brinetia.ktotam.controllers.notifications

import android.content.Intent

import com.sup.dev.android.app.SupAndroid
import com.sup.dev.android.tools.ToolsNotifications
import com.sup.dev.android.tools.ToolsResources.s

import java.text.SimpleDateFormat
import java.util.Date

import ru.brinetia.ktotam.R
import ru.brinetia.ktotam.app.AppActivity
import ru.brinetia.ktotam.controllers.ControllerAppSettings

object ControllerNotifications {

    private val alarmId = 1
    /**
     * Channel with id 1 and high importance; every notification posted by this object goes here.
     */
    val chanelSound = ToolsNotifications.instanceChanel(1)
                .setName(R.string.app_notifications)
                .setImportance(ToolsNotifications.Importance.HIGH)
                .setGroupingType(ToolsNotifications.GroupingType.SINGLE)
            .init()
    /**
     * Channel with id 2: same importance and grouping, but with sound and vibration turned off.
     */
    val chanelSalient = ToolsNotifications.instanceChanel(2)
                .setName(R.string.app_notifications_salient)
                .setImportance(ToolsNotifications.Importance.HIGH)
                .setSound(false)
                .setVibration(false)
                .setGroupingType(ToolsNotifications.GroupingType.SINGLE)
            .init()

    fun showSipServerError() {
        post(s(R.string.call_error_registration))
    }

    fun showAudioCodecError() {
        postBigText(s(R.string.app_error_audio_codec))
    }

    fun showAcceptError() {
        post(s(R.string.call_error_accept))
    }

    fun showUnreachableCall(name: String?) {
        // A null name selects the no-name string, which takes no arguments.
        post(if (name == null) s(R.string.notif_unreachable_call_noname) else s(R.string.notif_unreachable_call, name))
    }

    /**
     * time is epoch milliseconds; it appears in the text only when a name is present.
     */
    fun showMissedCall(name: String?, time: Long) {
        var text = if (name == null) s(R.string.notif_missed_call_no_name) else {
            // SimpleDateFormat uses the device's default time zone, so 0 ms shows as midnight only
            // in UTC.
            val strDate = SimpleDateFormat("HH:mm").format(Date(time))
            s(R.string.notif_missed_call, name, strDate)
        }
        post(text)
    }

    /**
     * Unlike showMissedCall, the time is shown even when name is null.
     */
    fun showLostCall(name: String?, time: Long) {
        val strDate = SimpleDateFormat("HH:mm").format(Date(time))
        var text = if (name == null) s(R.string.notif_lost_call_no_name, strDate) else {
            s(R.string.notif_lost_call, name, strDate)
        }

        // disturb is compared to the current time in milliseconds, so a past or zero value lets
        // the notification through.
        if (ControllerAppSettings.disturb > System.currentTimeMillis()) return

        val builder = ToolsNotifications.NotificationX()
            .setIcon(R.drawable.ic_notification_state_24dp)
            .setTitle(s(R.string.app_full_name))
            .setText(text)
            .setBigText(text)
            .setIntent(Intent(SupAndroid.appContext, AppActivity::class.java))
            .setTag("tag")

        chanelSound.post(builder)
    }

    fun post(text: String){
        // The same do-not-disturb check is repeated in postBigText and showLostCall because they
        // don't call post.
        if (ControllerAppSettings.disturb > System.currentTimeMillis()) return
        chanelSound.post(R.drawable.ic_notification_state_24dp, s(R.string.app_full_name), text, Intent(SupAndroid.appContext, AppActivity::class.java), "tag")
    }


    fun postBigText(text: String){
        if (ControllerAppSettings.disturb > System.currentTimeMillis()) return
        val builder = ToolsNotifications.NotificationX()
            .setIcon(R.drawable.ic_notification_state_24dp)
            .setTitle(s(R.string.app_full_name))
            .setText(text)
            .setBigText(text)
            .setIntent(Intent(SupAndroid.appContext, AppActivity::class.java))
            .setTag("tag")

        chanelSound.post(builder)
    }

}
