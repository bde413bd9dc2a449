/*
 * Shows and removes the notification for an incoming call, with reject and accept buttons that
 * reach the app again as broadcasts. The companion holds one notification manager and one
 * receiver, which are set up when the class is first used, and every instance shares them. Each
 * instance takes a fresh id from persistent storage. It uses that id as the notification id and as
 * the request code of its pending intents. The receiver later reads the id back to cancel the
 * notification and passes the action to the call found by its key.
 */
package ru.brinetia.ktotam.controllers.call

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Build
import android.view.View
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.sup.dev.android.app.SupAndroid
import com.sup.dev.android.tools.ToolsAndroid
import com.sup.dev.android.tools.ToolsResources
import com.sup.dev.android.tools.ToolsStorage
import com.sup.dev.java.libs.debug.Debug

import ru.brinetia.ktotam.R
import ru.brinetia.ktotam.controllers.ControllerAppSettings
import ru.brinetia.ktotam.controllers.notifications.ControllerNotifications

class CallNotification(val call: Call) {

    companion object {
        private const val SIP_REJECT = "SIP_REJECT_KTOTAM"
        private const val SIP_ACCEPT = "SIP_ACCEPT_KTOTAM"
        private const val CALL_KEY = "CALL_LEY"
        private const val STORAGE_KEY = "CallNotification.STORAGE_KEY"
        private const val ID = "ID"

        private val notificationManager: NotificationManager
        private val notifActionsReceiver: NotifActionsReceiver

        /**
         * Runs once, before the first instance exists. The receiver is not exported, which is why
         * every intent below sets the app's own package.
         */
        init {
            notificationManager = SupAndroid.appContext!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notifActionsReceiver = NotifActionsReceiver()

            val intentFilter = IntentFilter()
            intentFilter.addAction(SIP_REJECT)
            intentFilter.addAction(SIP_ACCEPT)
            ContextCompat.registerReceiver(SupAndroid.appContext!!, notifActionsReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
        }
    }

    /**
     * Set by cancel, so late image and name results from the loaders in show do not post a
     * notification that was already removed.
     */
    private var closed = false
    /**
     * Fixed for the instance's lifetime, so calling show again replaces the same notification.
     */
    private var id = getCallId()

    fun show() {
        // Clears any earlier posting under this id first, so the early return during the silence
        // period still removes it.
        notificationManager.cancel(id)

        // disturb is compared as a millisecond timestamp: while it lies in the future, no call
        // notification is posted.
        if (ControllerAppSettings.disturb > System.currentTimeMillis()) return

        // Uses an empty name when the call has no SIP call or no subscriber.
        val text = ToolsResources.s(R.string.notif_sip_call, call.sipCall?.sipSubscriber?.nameOrNumber ?: "")

        // Has the same action, request code and extras as piAccept, so tapping the notification
        // body is handled as accepting. FLAG_UPDATE_CURRENT refreshes the extras on a matching
        // existing intent.
        val pIntentShow = PendingIntent.getBroadcast(SupAndroid.appContext!!, id, Intent(SIP_ACCEPT)
                .setPackage(SupAndroid.appContext!!.packageName)
                .putExtra(CALL_KEY, call.callKey)
                .putExtra(ID, id),
                PendingIntent.FLAG_UPDATE_CURRENT)

        // Serves as the reject button and as the delete intent, so swiping the notification away
        // also rejects the call.
        val pIntentClose = PendingIntent.getBroadcast(SupAndroid.appContext!!, id, Intent(SIP_REJECT)
                .setPackage(SupAndroid.appContext!!.packageName)
                .putExtra(CALL_KEY, call.callKey)
                .putExtra(ID, id),
                PendingIntent.FLAG_UPDATE_CURRENT)

        val piAccept = PendingIntent.getBroadcast(SupAndroid.appContext!!, id, Intent(SIP_ACCEPT)
                .setPackage(SupAndroid.appContext!!.packageName)
                .putExtra(CALL_KEY, call.callKey)
                .putExtra(ID, id),
                PendingIntent.FLAG_UPDATE_CURRENT)

        val rViewBig = RemoteViews(SupAndroid.appContext!!.packageName, R.layout.view_call_notification)
        rViewBig.setTextViewText(R.id.vText, text)
        rViewBig.setOnClickPendingIntent(R.id.vReject, pIntentClose)
        rViewBig.setOnClickPendingIntent(R.id.vAccept, piAccept)
        rViewBig.setImageViewResource(R.id.vImage, R.drawable.img_call_no_video)

        // Masks the night bits of uiMode: when they equal UI_MODE_NIGHT_YES, the image view is
        // hidden.
        val nightMode = SupAndroid.appContext!!.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        rViewBig.setViewVisibility(R.id.vImage, if (nightMode) View.GONE else View.VISIBLE)

        // Posted on the sound channel, yet sound and vibration are cleared below on both the
        // builder and the built notification.
        val builder = NotificationCompat.Builder(SupAndroid.appContext!!, ControllerNotifications.chanelSound.id)
                .setSmallIcon(R.drawable.ic_notification_state_24dp)
                .setAutoCancel(true)
                .setTicker(ToolsResources.s(R.string.app_full_name))
                .setContentText(text).setContentIntent(pIntentShow)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(ToolsResources.s(R.string.app_full_name))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            builder.setPriority(NotificationCompat.PRIORITY_HIGH)

        builder.setVibrate(LongArray(0))
        builder.setSound(null)

        // Before Android P the layout is the expanded view; from P on it replaces the collapsed
        // view.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) builder.setCustomBigContentView(rViewBig)
        else builder.setCustomContentView(rViewBig)

        val notification = builder.build()
        notification.deleteIntent = pIntentClose

        // Only SDK levels strictly above P, that is API 29 and later, get FLAG_INSISTENT.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) notification.flags = notification.flags or NotificationCompat.FLAG_INSISTENT

        notification.sound = null
        notification.vibrate = null

        ToolsAndroid.screenOn()

        notificationManager.notify(id, notification)

        Debug.info("XCall CallNotification Call[${call.callKey}]; ID[$id] show")

        // Loader results can arrive after posting. Each callback changes the same RemoteViews and
        // posts the same notification under id again, so the content updates in place.
        call.loaderSnapshot.get {
            if (closed) return@get
            rViewBig.setImageViewBitmap(R.id.vImage, it)
            notificationManager.notify(id, notification)
        }

        call.loaderName.get {
            if (closed) return@get
            val newText = ToolsResources.s(R.string.notif_sip_call, it ?: "")
            // Compared only with the first text: a name that gives the same string skips the extra
            // posting.
            if (newText == text) return@get
            rViewBig.setTextViewText(R.id.vText, newText)
            notificationManager.notify(id, notification)
        }

    }

    /**
     * Marks the instance closed before cancelling, so pending loader callbacks stop posting again.
     */
    fun cancel() {
        closed = true
        Debug.info("XCall CallNotification Call[${call.callKey}] ID[$id] cancel")
        notificationManager.cancel(id)
    }

    private class NotifActionsReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // -1 stands for a null intent or a missing id extra; nothing is done in that case.
            val id = intent?.getIntExtra(ID, -1) ?: -1
            if (id == -1) return
            // Removes the notification for either action before the call is looked up.
            notificationManager.cancel(id)
            if (intent?.action == null) return
            // If ControllerCall has no call for the key, including the -1 default, the safe calls
            // do nothing.
            val key = intent.getLongExtra(CALL_KEY, -1)
            when {
                intent.action == SIP_REJECT -> ControllerCall.getCall(key)?.cancel()
                intent.action == SIP_ACCEPT -> ControllerCall.getCall(key)?.acceptFromNotification()
            }
        }
    }

    /**
     * Reads the last stored id, adds one and saves it back, so ids keep rising across restarts.
     * With nothing stored, the first id is 4101.
     */
    fun getCallId(): Int {
        var id = ToolsStorage.getInt(STORAGE_KEY, 4100)
        id++
        ToolsStorage.put(STORAGE_KEY, id)
        return id
    }

}
