/*
 * Runs incoming door-station calls from push to hang-up under Robolectric, judging them by Door's
 * log lines, the notifications shown and ActivityCall's state. In each test, Ui.login signs a
 * resident in and Door.ring has the server prepare a call. Door.push delivers the returned
 * payload, and the test drives the call screen by swipes, clicks or keys. Door.markLog runs before
 * each test, and Door.releaseCalls runs after it, followed by an idle before the server stops.
 * ringing() is the shared path to a ringing call with its screen. parseUtc, utc and shown compute
 * the expected times in notification texts.
 */
package ru.brinetia.ktotam.calls

import android.app.NotificationManager
import android.content.Context
import android.media.MediaMetadataRetriever
import android.media.AudioManager
import android.os.Environment
import android.os.Looper
import android.os.Vibrator
import android.view.KeyEvent
import android.view.View
import com.dev.support.settings.SipSettings
import com.sup.dev.android.tools.ToolsStorage
import com.sup.dev.java.libs.json.JsonArray
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import ru.brinetia.ktotam.AppHost
import ru.brinetia.ktotam.R
import ru.brinetia.ktotam.app.Constants
import ru.brinetia.ktotam.controllers.archive.ControllerArchive
import ru.brinetia.ktotam.controllers.call.Call
import ru.brinetia.ktotam.controllers.call.CallTester
import ru.brinetia.ktotam.controllers.call.ControllerCall
import ru.brinetia.ktotam.controllers.push.ControllerPush
import ru.brinetia.ktotam.devices.Ui
import ru.brinetia.ktotam.screens.call.ActivityCall
import stubs.server.Main

/** J22-J27, J29, J30, J61: calls from the door station, from the push to the hang-up, and the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class CallsTest {

    /**
     * Each test gets a fresh server; its sipPort is used when extra SIP accounts are added.
     */
    private lateinit var server: Main
    /**
     * Set by ringing() just before the push. Expected notification times are computed from it.
     */
    private var pushedAt = 0L

    @Before
    fun start() {
        server = AppHost.startServers()
        Door.markLog()
    }

    @After
    fun stop() {
        Door.releaseCalls()
        AppHost.idle(500)
        server.stop()
    }

    /** A ringing call of the resident of apartment 10 (Entrance 1), its screen open. */
    private fun ringing(): Pair<Map<String, String>, ActivityCall> {
        // Signs in, has the server ring, notes the time, then pushes the payload. It waits up to
        // 10 s for "sends INVITE" and for the call to have a sipCall, so callers get a call ready
        // to answer. The payload is returned so tests can read its id.
        Ui.login("+79161234567")
        val payload = Door.ring(server)
        pushedAt = System.currentTimeMillis()
        Door.push(payload)
        val screen = Door.callScreen() ?: throw AssertionError("no call screen")
        AppHost.idle(10000) { Door.logged("sends INVITE") && screen.call?.sipCall != null }
        return payload to screen
    }

    @Test
    fun aFreshPushRingsAndOpensTheCallScreen() {
        val (payload, screen) = ringing()
        AppHost.idle(3000) { AppHost.texts(screen).contains("Entrance 1") }
        assertTrue(Door.logged("push ${payload["id"]} confirmed (service 3)"))
        assertTrue(Door.logged("SIP user 1001 registered"))
        assertNotNull(screen.call!!.sipCall)
        assertTrue(AppHost.texts(screen).contains("Entrance 1"))
        val vibrator = RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        // A ringing call must have started the vibrator.
        assertTrue(shadowOf(vibrator).milliseconds > 0)
        assertFalse(screen.isFinishing)
    }

    @Test
    fun answeredCallOpensTheDoorByDtmfAndHangsUp() {
        val (_, screen) = ringing()
        val layout = screen.findViewById<View>(R.id.accept_layout)
        // Swiping the accept layout from its left edge to its full width answers; declining swipes
        // the cancel layout the other way.
        Door.swipe(layout, 5f, layout.width.toFloat())
        AppHost.idle(5000) { Door.logged("answered by SIP user 1001") && screen.call?.isCallStarted == true }
        assertTrue(Door.logged("answered by SIP user 1001"))
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.controls_container).visibility)

        // open_main opens door 1 by DTMF during the answered call, as the server logs it.
        screen.findViewById<View>(R.id.open_main).performClick()
        AppHost.idle(8000) { Door.logged("door 1 opened (Entrance 1, DTMF)") }
        assertTrue(Door.logged("door 1 opened (Entrance 1, DTMF)"))

        // Hanging up from the controls ends the call on the server's side and finishes the screen.
        screen.findViewById<View>(R.id.vControlsCancel).performClick()
        AppHost.idle(5000) { Door.logged("ended: the app hung up") }
        assertTrue(Door.logged("call from Entrance 1 ended: the app hung up"))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun theHeadsetKeyAnswersTheRingingCall() {
        val (_, screen) = ringing()
        Door.headsetKey()
        AppHost.idle(5000) { Door.logged("answered by SIP user 1001") && screen.call?.isCallStarted == true }
        assertTrue(Door.logged("answered by SIP user 1001"))
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.controls_container).visibility)
    }

    @Test
    fun theProximitySensorSwitchesEarpieceAndSpeakerAndKeepsTheCallWhileTheScreenIsOff() {
        // The sensor is set up before the call so the call screen finds it when it opens.
        Door.proximitySensor()
        val (_, screen) = ringing()
        val layout = screen.findViewById<View>(R.id.accept_layout)
        Door.swipe(layout, 5f, layout.width.toFloat())
        AppHost.idle(5000) { screen.call?.isCallStarted == true }
        val stream = AtomicInteger(-1)
        // Records the volume-control stream of every audio track that writes data. Near (0) then
        // far (5) must move playback to STREAM_MUSIC, and near again to STREAM_VOICE_CALL.
        val played = ShadowAudioTrack.OnAudioDataWrittenListener { track, _, _ -> stream.set(track.audioAttributes.volumeControlStream) }
        ShadowAudioTrack.addAudioDataListener(played)
        try {
            Door.proximity(0f)
            Door.proximity(5f)
            AppHost.idle(3000) { stream.get() == AudioManager.STREAM_MUSIC }
            assertEquals(AudioManager.STREAM_MUSIC, stream.get())
            Door.proximity(0f)
            AppHost.idle(3000) { stream.get() == AudioManager.STREAM_VOICE_CALL }
            assertEquals(AudioManager.STREAM_VOICE_CALL, stream.get())
        } finally {
            // Removed in finally so the listener cannot leak into later tests.
            ShadowAudioTrack.removeAudioDataListener(played)
        }
        // Pausing and stopping the screen, as a screen-off does, must not end the call.
        Door.lifecycles[screen]!!.pause().stop()
        AppHost.idle(1000)
        assertFalse(screen.isFinishing)
    }

    @Test
    fun volumeKeysSetTheCallsOutputVolumeOnlyOnceAnswered() {
        val (_, screen) = ringing()
        val audio = RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 3, 0)
        val down = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)
        // While ringing, volume-down leaves the voice-call volume at 3.
        screen.onKeyDown(down.keyCode, down)
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL))
        val layout = screen.findViewById<View>(R.id.accept_layout)
        Door.swipe(layout, 5f, layout.width.toFloat())
        AppHost.idle(5000) { screen.call?.isCallStarted == true }
        // Once answered, the key is consumed and the voice-call volume drops from 3 to 2.
        assertTrue(screen.onKeyDown(down.keyCode, down))
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL))
    }

    @Test
    fun declineEndsTheRingingCall() {
        val (_, screen) = ringing()
        val layout = screen.findViewById<View>(R.id.cancel_layout)
        Door.swipe(layout, layout.width - 5f, 0f)
        AppHost.idle(5000) { Door.logged("ended: the app answered 486") }
        assertTrue(Door.logged("call from Entrance 1 ended: the app answered 486"))
        assertTrue(screen.isFinishing)
        // After a decline, the SIP account is also unregistered.
        AppHost.idle(2000) { Door.logged("SIP user 1001 unregistered") }
        assertTrue(Door.logged("SIP user 1001 unregistered"))
    }

    @Test
    fun theCallersCancelEndsTheCallWithTheMissedCallNotification() {
        val (_, screen) = ringing()
        // The caller hangs up from the server's side, and the missed-call notification must carry
        // the minute of pushedAt.
        Door.hangup(server)
        AppHost.idle(5000) { Door.notifications().isNotEmpty() }
        assertTrue(screen.isFinishing)
        assertTrue(Door.notifications().single() in shown(R.string.notif_missed_call, pushedAt))
    }

    @Test
    fun aStalePushGivesTheLostCallNotificationAndNoCall() {
        Ui.login("+79161234567")
        val payload = Door.ring(server)
        // Moves the ring time 120 000 ms back, so the push arrives stale. The lost-call
        // notification then shows pushed minus 120 000. No call screen opens and no SIP
        // registration is logged.
        payload["dateTime"] = utc(parseUtc(payload["dateTime"]!!) - 120_000)
        val pushed = System.currentTimeMillis()
        Door.push(payload)
        AppHost.idle(5000) { Door.notifications().isNotEmpty() }
        assertTrue(Door.notifications().single() in shown(R.string.notif_lost_call, pushed - 120_000))
        assertNull(Door.callScreen(1500))
        assertFalse(Door.logged("registered"))
    }

    @Test
    fun aCallWhoseSipSettingsCannotBeFetchedEndsInTheFailedCallNotification() {
        Ui.login("+79161234567")
        val payload = Door.ring(server)
        // Points the app at an address its SIP-settings request cannot reach, after the payload
        // was already prepared.
        Constants.SERVER = "http://127.0.0.1:1"
        Door.push(payload)
        val screen = Door.callScreen()!!
        AppHost.idle(5000) { Door.notifications().isNotEmpty() }
        // Past the second in which a call without a screen would get its ringing notification.
        AppHost.idle(1500)
        // Exactly one notification, the failed-call one, is shown, and the screen finishes.
        assertEquals(listOf(Ui.s(R.string.call_error_accept)), Door.notifications())
        assertTrue(screen.isFinishing)
    }

    @Test
    fun aRepeatedPushIdIsConfirmedOnceAndRingsOnce() {
        Ui.login("+79161234567")
        val payload = Door.ring(server)
        Door.push(payload)
        assertNotNull(Door.callScreen())
        AppHost.idle(500)
        // The same payload pushed again must neither open a screen nor be confirmed a second time.
        Door.push(payload)
        assertNull(Door.callScreen(2000))
        assertEquals(1, Door.count("push ${payload["id"]} confirmed (service 3)"))
    }

    @Test
    fun aSecondCallMeanwhileGoesToTheNotification() {
        val (_, screen) = ringing()
        // Adds a second SIP account, 1002, then rings it while the first call is still ringing.
        ControllerCall.addSipSettings("1002", SipSettings().apply { login = "1002"; password = "door1002pw"; address = "127.0.0.1"; port = server.sipPort })
        Door.push(Door.ring(server, "00005E005311", "1002"))
        AppHost.idle(3000) { Door.notifications().isNotEmpty() }
        // The second call only gets a notification; the first call's screen stays open.
        assertTrue(Door.notifications().single().startsWith(Ui.s(R.string.notif_sip_call, "")))
        assertNull(Door.callScreen(1500))
        assertFalse(screen.isFinishing)
    }

    @Test
    fun aFreshPushThatLooksStaleByTheRememberedClockDifferenceRingsOnceTheServersClockIsAsked() {
        Ui.login("+79161234567")
        // A remembered difference of -3 600 000 ms makes a fresh push look stale. The app asks the
        // server's clock, after which the difference is under 5 s, and the call rings with no
        // notification.
        ToolsStorage.put("ControllerPush.PushServerTimeDif", -3_600_000L)
        Door.push(Door.ring(server))
        assertNotNull(Door.callScreen())
        assertTrue(Math.abs(ControllerPush.pushServerTimeDif) < 5000)
        assertTrue(Door.notifications().isEmpty())
    }

    @Test
    fun aStalePushThatLooksFreshByTheRememberedClockDifferenceIsDroppedAsLost() {
        Ui.login("+79161234567")
        val payload = Door.ring(server)
        // Puts the ring at 12:30:00 UTC the day before the payload's date. The stored difference
        // is set so that, by it, the push would look about ten seconds old. The app must still
        // drop it as lost and show the notification for that time.
        val noon = parseUtc(payload["dateTime"]!!.substring(0, 10) + " 12:30:00") - 86_400_000
        payload["dateTime"] = utc(noon)
        ToolsStorage.put("ControllerPush.PushServerTimeDif", System.currentTimeMillis() - noon - 10_000)
        Door.push(payload)
        val screen = Door.callScreen()
        AppHost.idle(5000) { Door.notifications().isNotEmpty() }
        assertTrue(screen!!.isFinishing)
        assertTrue(Door.notifications().single() in shown(R.string.notif_lost_call, noon))
    }

    @Test
    fun snapshotsOfTheCallGoToTheArchive() {
        // Marks external storage as mounted so the archive directory can be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val (_, screen) = ringing()
        val archive = File(ControllerArchive.external(), "snapshots/archive")
        // The ringing call saves one snapshot on its own; pressing the capture button adds a
        // second.
        AppHost.idle(5000) { archive.walk().any { it.isFile } }
        val auto = archive.walk().count { it.isFile }
        val snapshot = screen.findViewById<View>(R.id.snapshot_capture)
        AppHost.idle(5000) { snapshot.isEnabled }
        snapshot.performClick()
        AppHost.idle(5000) { archive.walk().count { it.isFile } > auto }
        assertEquals(1, auto)
        assertEquals(2, archive.walk().count { it.isFile })
    }

    @Test
    fun theRecordButtonOfAnAnsweredCallPutsAClipIntoTheArchive() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val (_, screen) = ringing()
        val record = screen.findViewById<View>(R.id.video_capture)
        // The record button becomes usable while ringing, but recording is started only after
        // answering.
        AppHost.idle(10000) { record.isEnabled }
        val layout = screen.findViewById<View>(R.id.accept_layout)
        Door.swipe(layout, 5f, layout.width.toFloat())
        AppHost.idle(5000) { screen.call?.isCallStarted == true }
        record.performClick()
        val clips = { RuntimeEnvironment.getApplication().cacheDir.listFiles()!!.filter { it.name.endsWith(".mp4") } }
        AppHost.idle(10000) { clips().any { it.length() > 0 } }
        val clip = clips().single()
        // Gives the retriever a 3000 ms duration for the clip before recording is stopped.
        ShadowMediaMetadataRetriever.addMetadata(clip.path, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000")
        record.performClick()
        // On stop, the clip leaves the cache dir. Its archive name holds the entrance and ends in
        // "_manual_video.mp4".
        AppHost.idle(5000) { !clip.exists() }
        val name = File(ControllerArchive.external(), "snapshots/archive").walk().single { it.name.endsWith(".mp4") }.name
        assertTrue(name, name.contains("_Entrance 1_") && name.endsWith("_manual_video.mp4"))
    }

    @Test
    fun theNotificationsAcceptAnswersTheSecondCall() {
        ringing()
        ControllerCall.addSipSettings("1002", SipSettings().apply { login = "1002"; password = "door1002pw"; address = "127.0.0.1"; port = server.sipPort })
        Door.push(Door.ring(server, "00005E005311", "1002"))
        // Waits until both calls have sent INVITE and the second call's notification is up.
        AppHost.idle(10000) { Door.notifications().isNotEmpty() && Door.count("sends INVITE") == 2 }
        AppHost.idle(1000)
        Door.notificationReceiver()
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Sends the single notification's content intent, which must open the call screen and
        // answer account 1002. The notification then goes away.
        shadowOf(manager).allNotifications.single().contentIntent.send()
        val screen = Door.callScreen() ?: throw AssertionError("no call screen")
        AppHost.idle(5000) { Door.logged("answered by SIP user 1002") }
        assertTrue(Door.logged("answered by SIP user 1002"))
        assertTrue(screen.call!!.isCallAccepted)
        assertTrue(Door.notifications().isEmpty())
    }

    @Test
    fun thePushIdListKeepsTheLast501Ids() {
        // Preloads 501 ids, old0 to old500. Pushing "new" drops old0 from the list, so old0 counts
        // as unseen and is confirmed, which in turn drops old1. old2 is still listed, so it is not
        // confirmed, and the list stays at 501.
        ToolsStorage.put("ControllerPush.push_ids", JsonArray().put(*Array(501) { "old$it" }))
        Door.push(mapOf("id" to "new"))
        Door.push(mapOf("id" to "old0"))
        AppHost.idle(3000) { Door.logged("push new confirmed") && Door.logged("push old0 confirmed") }
        AppHost.idle(500)
        Door.push(mapOf("id" to "old2"))
        AppHost.idle(1000)
        assertTrue(Door.logged("push old0 confirmed (service 3)"))
        assertFalse(Door.logged("push old2 confirmed"))
        assertEquals(501, ToolsStorage.getJsonArray("ControllerPush.push_ids")!!.getStrings().size)
    }

    @Test
    fun aRegistrationRefusedOnEachRetryEndsInTheFailedCallNotification() {
        Ui.login("+77011234567")
        // A wrong password for 1001 makes the server refuse every registration. The test expects
        // four refusals in all.
        ControllerCall.addSipSettings("1001", SipSettings().apply { login = "1001"; password = "wrong"; address = "127.0.0.1"; port = server.sipPort })
        Door.push(Door.ring(server, Door.ENTRANCE, "1001"))
        val screen = Door.callScreen()!!
        AppHost.idle(20000) { Door.count("SIP user 1001 refused") == 4 }
        AppHost.idle(2000)
        assertEquals(4, Door.count("SIP user 1001 refused"))
        // Runs the main looper for WAIT_FOR_INVITE_TIME, after which the call gives up and shows
        // the failed-call notification.
        shadowOf(Looper.getMainLooper()).idleFor(Call.WAIT_FOR_INVITE_TIME, TimeUnit.MILLISECONDS)
        AppHost.idle(500)
        assertEquals(listOf(Ui.s(R.string.call_error_accept)), Door.notifications())
        assertTrue(screen.isFinishing)
    }

    @Test
    fun theDebugFakePushDoesNothingInAReleaseBuild() {
        // In this build the fake push must open no call screen.
        CallTester.makeFCMpush()
        assertNull(Door.callScreen(1500))
    }

    /**
     * Reads the payload's "yyyy-MM-dd HH:mm:ss" as UTC milliseconds; utc below is its inverse.
     */
    private fun parseUtc(s: String) = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(s).time

    private fun utc(t: Long) = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(t))

    /** The notification [res] for Entrance 1 at [at] on the phone's clock, to the minute, a few seconds either way. */
    private fun shown(res: Int, at: Long) = listOf(-3000L, 3000L).map { Ui.s(res, "Entrance 1", SimpleDateFormat("HH:mm").format(Date(at + it))) }
}
