package ru.brinetia.ktotam.calls

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.session.MediaSession
import android.view.KeyEvent
import androidx.core.content.ContextCompat
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.util.DataSource
import android.media.RingtoneManager
import com.sup.dev.android.tools.ToolsMediaButton
import ru.brinetia.ktotam.AppHost
import ru.brinetia.ktotam.controllers.call.Call
import ru.brinetia.ktotam.controllers.call.CallNotification
import ru.brinetia.ktotam.controllers.call.ControllerCall
import ru.brinetia.ktotam.controllers.push.GoogleNotificationsReceiver
import ru.brinetia.ktotam.screens.call.ActivityCall
import stubs.server.Main
import java.net.HttpURLConnection
import java.net.URL

/** Test-only steps of the calls group: the door station's side (ring, hang up, its log), the push as Firebase hands it over, the phone's side. */
object Door {

    const val ENTRANCE = "00005E005310"

    /** The door station rings: the stand-in answers the push payload for the call. */
    fun ring(server: Main, mac: String = ENTRANCE, sip: String? = null): MutableMap<String, String> {
        val json = JSONObject(post(server, "/_stub/ring?mac=$mac" + (sip?.let { "&sip=$it" } ?: "")))
        return json.keys().asSequence().associateWith { json.getString(it) }.toMutableMap()
    }

    fun hangup(server: Main, mac: String = ENTRANCE) = post(server, "/_stub/hangup?mac=$mac")

    private fun post(server: Main, path: String): String {
        val c = URL(server.url() + path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        return c.inputStream.use { String(it.readBytes()) }
    }

    /** Firebase delivers the payload to the manifest's messaging service (the phone has a ringtone and lets the app record). */
    fun push(payload: Map<String, String>) {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)), ShadowMediaPlayer.MediaInfo(60_000, 0))
        Robolectric.buildService(GoogleNotificationsReceiver::class.java).create().get().onMessageReceived(RemoteMessage(payload))
    }

    private val calls = ArrayList<Call>()

    /** Ends the calls a test left (the app's call list outlives a test's Application). */
    fun releaseCalls() {
        for (c in calls) { ControllerCall.releaseOthers(c); c.release() }
        calls.clear()
        lifecycles.clear()
    }

    /** Where this test's part of the stand-in's log (kept for the whole run) begins. */
    private var logStart = 0

    fun markLog() {
        logStart = Main.log().size
    }

    fun logged(text: String) = count(text) > 0

    fun count(text: String) = Main.log().drop(logStart).count { it.contains(text) }

    /** The phone's hold on each call screen it started (to pause and stop it). */
    val lifecycles = HashMap<ActivityCall, ActivityController<ActivityCall>>()

    /** The call screen the app started (the phone shows it), or null if none was started within [millis]. */
    fun callScreen(millis: Long = 5000): ActivityCall? {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var screen: ActivityCall? = null
        AppHost.idle(millis) {
            while (screen == null) {
                val intent = app.nextStartedActivity ?: break
                if (intent.component?.className == ActivityCall::class.java.name)
                    screen = Robolectric.buildActivity(ActivityCall::class.java, intent).setup().also { lifecycles[it.get()] = it }.get().also { it.call?.let(calls::add) }
            }
            screen != null
        }
        return screen
    }

    /** The texts of the notifications the app shows. */
    fun notifications(): List<String> {
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        return shadowOf(manager).allNotifications.map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }
    }

    /** The call notification's receiver is registered once a process; a later test's new Application gets it again here. */
    fun notificationReceiver() {
        val app = RuntimeEnvironment.getApplication()
        val receiver = CallNotification::class.java.getDeclaredField("notifActionsReceiver").apply { isAccessible = true }.get(null) as BroadcastReceiver
        if (shadowOf(app).registeredReceivers.none { it.broadcastReceiver === receiver })
            ContextCompat.registerReceiver(app, receiver, IntentFilter().apply { addAction("SIP_REJECT_KTOTAM"); addAction("SIP_ACCEPT_KTOTAM") }, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    /** A finger drags from the thumb of [layout] at [fromX] to [toX]. */
    fun swipe(layout: View, fromX: Float, toX: Float) {
        val t = SystemClock.uptimeMillis()
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 5f, 0))
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, 5f, 0))
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 5f, 0))
    }

    /** The headset's key: the system hands the press to the app's active media session, as to the session's callback stub. */
    fun headsetKey() {
        val session = ToolsMediaButton::class.java.getDeclaredField("session").apply { isAccessible = true }.get(ToolsMediaButton) as MediaSession
        val stub = MediaSession::class.java.getDeclaredField("mCbStub").apply { isAccessible = true }.get(session) as MediaSession.CallbackStub
        val press = Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK))
        stub.onMediaButton("com.android.systemui", 0, 0, press, 0, null)
    }

    private fun sensors() = RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE) as SensorManager

    /** The phone gets a proximity sensor (5 cm range); Robolectric's phone has none. */
    fun proximitySensor() {
        shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY).also { shadowOf(it).setMaximumRange(5f) })
    }

    /** Something comes as near as [cm] to the proximity sensor. */
    fun proximity(cm: Float) {
        val event = SensorEventBuilder.newBuilder().setSensor(sensors().getDefaultSensor(Sensor.TYPE_PROXIMITY)).setValues(floatArrayOf(cm)).build()
        shadowOf(sensors()).sendSensorEventToListeners(event)
    }
}
