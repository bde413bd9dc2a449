/*
 * Tests live video opened from the device list against the test servers. watch() logs in, opens a
 * device's ScreenVideo and waits until a VideoView in the pager plays that device; the tests then
 * press controls and check toasts, the server log, archive files and player state. playing() finds
 * the first playing VideoView by walking the pager's views. Snapshots and clips go to the archive
 * on external storage, which start() marks as mounted, and clips are written to the app's cache
 * dir while recording.
 */
package ru.brinetia.ktotam.video

import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.media.MediaMetadataRetriever
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import com.sup.dev.android.libs.screens.navigator.Navigator
import com.sup.dev.android.models.EventBluetoothScoStateChanged
import com.sup.dev.android.views.views.ViewIcon
import com.sup.dev.java.libs.eventBus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import ru.brinetia.ktotam.AppHost
import ru.brinetia.ktotam.R
import ru.brinetia.ktotam.app.Constants
import ru.brinetia.ktotam.controllers.ControllerDevices
import ru.brinetia.ktotam.controllers.archive.ControllerArchive
import ru.brinetia.ktotam.devices.Ui
import ru.brinetia.ktotam.screens._views.player.video_view.VideoView
import ru.brinetia.ktotam.screens.device_list.ScreenDeviceList
import ru.brinetia.ktotam.screens.video.ScreenVideo
import stubs.server.Main
import java.io.File

/** J15 thumbnails, J17 live video, J18 open the door, J19 mute, J20 snapshot and J21 clip into the archive. */
@RunWith(RobolectricTestRunner::class)
class VideoTest {

    private lateinit var server: Main

    @Before
    fun start() {
        server = AppHost.startServers()
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
    }

    @After
    fun stop() = server.stop()

    /** Logs in, taps the device's card and waits for its live video. */
    private fun watch(name: String): ScreenVideo {
        val activity = Ui.login("+79161234567")
        AppHost.idle(5000) { Ui.shows(activity, name) }
        Ui.tap(activity, name) { Navigator.getCurrent() is ScreenVideo }
        val screen = Navigator.getCurrent() as ScreenVideo
        // Waits up to 10 s for the named device's player to start; the reset after it keeps toasts
        // from the login out of the tests' checks.
        AppHost.idle(10000) { playing(screen)?.device?.name == name }
        ShadowToast.reset()
        return screen
    }

    private fun videoViews(v: View): List<VideoView> =
            if (v is VideoView) listOf(v) else if (v is ViewGroup) (0 until v.childCount).flatMap { videoViews(v.getChildAt(it)) } else emptyList()

    private fun playing(screen: ScreenVideo) = videoViews(screen.pager).firstOrNull { it.isPlay }

    /**
     * Names of all files in every day folder of the archive, at any depth.
     */
    private fun archived() = File(ControllerArchive.external(), "snapshots/archive").walk().filter { it.isFile }.map { it.name }.toList()

    private fun click(screen: ScreenVideo, id: Int) = screen.videoControlView.findViewById<View>(id).performClick()

    /**
     * getDeclaredField does not search superclasses, so the field must be declared on the runtime
     * class of o itself.
     */
    private fun field(o: Any, name: String): Any? = o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o)

    @Test
    fun cardsShowTheDeviceSnapshotAndKeepItInTheCaches() {
        val activity = Ui.login("+79161234567")
        // The card's image counts as loaded once the ImageView holds a BitmapDrawable.
        AppHost.idle(8000) { Ui.shows(activity, "Yard gate") && (Ui.inRow(activity, "Yard gate", R.id.image) as ImageView).drawable is BitmapDrawable }
        assertTrue((Ui.inRow(activity, "Yard gate", R.id.image) as ImageView).drawable is BitmapDrawable)
        val device = ControllerDevices.getCash().first { it.name == "Yard gate" }
        val disk = File(ControllerArchive.toCashFilePatch(device))
        // A JPEG starts with the bytes FF D8; requiring more than 1000 bytes also rules out a
        // near-empty file.
        val jpeg = { b: ByteArray? -> b != null && b.size > 1000 && b[0] == 0xFF.toByte() && b[1] == 0xD8.toByte() }
        assertTrue(jpeg(disk.readBytes()))
        // The disk copy lives under snapshots/archive of ControllerArchive.cash(), not in the
        // external archive.
        assertEquals(File(ControllerArchive.cash(), "snapshots/archive"), disk.parentFile)

        disk.delete()
        var bytes: ByteArray? = null
        // With the disk copy deleted the lookup must still give JPEG bytes; the assertion right
        // after the call expects the callback to have run already.
        ControllerArchive.getSnapshotFromDeviceCashOrDevice(device, { bytes = it }, { throw it })
        assertTrue(jpeg(bytes))
    }

    @Test
    fun aCardOpensLiveVideoThatSwipesToTheNextDeviceAndClosesAfterAMinute() {
        val screen = watch("Yard gate")
        assertEquals("Yard gate", screen.titleView.text.toString())
        // The account's four devices are the pages of ScreenVideo.
        assertEquals(4, screen.adapter.size())
        val timeout = playing(screen)!!.findViewById<TextView>(R.id.timeout)
        AppHost.idle(1500)
        // After 1.5 s the countdown from one minute must read 00:5x, for example 00:58.
        assertTrue(timeout.text.toString(), timeout.text.startsWith("00:5"))

        // Moves to the next page; the next device must start, leaving exactly one playing view.
        screen.pager.currentItem = screen.pager.currentItem + 1
        AppHost.idle(10000) { playing(screen)?.device?.name == "Entrance 1" }
        assertEquals("Entrance 1", playing(screen)?.device?.name)
        assertEquals(1, videoViews(screen.pager).count { it.isPlay })
        val second = playing(screen)!!.brinetiaPlayer
        val secondTimeout = playing(screen)!!.findViewById<TextView>(R.id.timeout)

        // Waits up to 65 s of idle time until the second device's countdown reads 00:01.
        AppHost.idle(65000) { secondTimeout.text.toString() == "00:01" }
        // The next tick comes late, when the minute is already over (a device that slept).
        Thread.sleep(3500)
        AppHost.idle(3000) { Navigator.getCurrent() is ScreenDeviceList }
        assertTrue(Navigator.getCurrent() is ScreenDeviceList)
        // The player of the first device was released meanwhile; the second's native part is freed too.
        AppHost.idle(3000) { field(second, "mNativeContext") == 0L }
        assertEquals(0L, field(second, "mNativeContext"))
        // Closing the video must also clear FLAG_KEEP_SCREEN_ON from the activity's window.
        assertEquals(0, (screen.context as Activity).window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    @Test
    fun pausingTheAppStopsTheVideoAndItsSoundAndResumingPlaysItAgain() {
        val screen = watch("Yard gate")
        val view = playing(screen)!!
        AppHost.lifecycle.pause()
        // This idle waits for playback to come back, so it runs its full 5 s while the video stays
        // stopped, and the assertion then checks it did.
        AppHost.idle(5000) { playing(screen) != null }
        assertEquals(null, playing(screen))
        EventBus.post(EventBluetoothScoStateChanged(true))
        // A Bluetooth SCO change during the pause must not bring the audio back: the track held by
        // the player view's track field stays null.
        assertEquals(null, field(field(view.playerView, "track")!!, "track"))

        AppHost.lifecycle.resume()
        // Resuming must start the same device again.
        AppHost.idle(10000) { playing(screen) != null }
        assertEquals("Yard gate", playing(screen)?.device?.name)
    }

    @Test
    fun aDeviceRequestThatFailsAfterPlaybackStoppedShowsNoError() {
        val view = playing(watch("Yard gate"))!!
        var errors = 0
        view.setOnError { errors++ }
        // The server address points at port 1 on the local host, where requests are expected to
        // fail. playbackUrl is cleared, play() is called and stop() follows at once, and the 5 s
        // wait checks that no error callback arrives afterwards.
        Constants.SERVER = "http://127.0.0.1:1"
        view.device.playbackUrl = null
        view.play(view.device)
        view.stop()
        AppHost.idle(5000) { errors > 0 }
        assertEquals(0, errors)
    }

    @Test
    fun theOpenButtonOpensTheDoorThroughItsUrl() {
        val screen = watch("Yard gate")
        assertTrue(screen.videoControlView.findViewById<View>(R.id.open_main).isEnabled)
        click(screen, R.id.open_main)
        // Waits for the toast that reports the door as opened.
        AppHost.idle(5000) { Ui.toast() != null }
        assertEquals(Ui.s(R.string.widgets_toast_open), Ui.toast())
        // The server's log must show that the device's openDoorUrl was requested.
        assertTrue(Main.log().contains("door of Yard gate opened (openDoorUrl)"))
    }

    @Test
    fun theSoundButtonTogglesTheDeviceSound() {
        val video = playing(watch("Entrance 1"))!!
        val sound = video.findViewById<ViewIcon>(R.id.sound)
        // Entrance 1 starts muted on the device, in the player and on the icon; each click flips
        // all three together.
        assertTrue(video.device.isMute && video.playerView.isMuted && !sound.isIconSelected())
        sound.performClick()
        assertFalse(video.device.isMute || video.playerView.isMuted)
        assertTrue(sound.isIconSelected())
        sound.performClick()
        assertTrue(video.device.isMute && video.playerView.isMuted)
    }

    @Test
    fun theSnapshotButtonPutsTheFrameIntoTheArchive() {
        val screen = watch("Yard gate")
        val mini = playing(screen)!!.findViewById<ImageView>(R.id.snapshot_mini)
        click(screen, R.id.snapshot_capture)
        AppHost.idle(5000) { mini.drawable != null }
        assertNotNull(mini.drawable)
        val name = archived().single()
        // The file name is the id's two numbers (the offset may be negative), the device name, the
        // time as yyyy_MM_dd_HH_mm_ss and the _manual.jpg suffix.
        assertTrue(name, Regex("\\d+_-?\\d+_Yard gate_\\d{4}(_\\d\\d){5}_manual\\.jpg").matches(name))
    }

    @Test
    fun aSnapshotWithoutStorageSaysSo() {
        val screen = watch("Yard gate")
        // Storage is unmounted only after playback has started, so the capture must report
        // app_error_storage_not_found.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED)
        click(screen, R.id.snapshot_capture)
        AppHost.idle(5000) { Ui.toast() != null }
        assertEquals(Ui.s(R.string.app_error_storage_not_found), Ui.toast())
    }

    /** Records for a while; the clip is [durationMs] long to the media reader. */
    private fun record(durationMs: Int): File {
        val screen = watch("Yard gate")
        click(screen, R.id.video_capture)
        val cache = RuntimeEnvironment.getApplication().cacheDir
        val clips = { cache.listFiles()!!.filter { it.name.endsWith(".mp4") } }
        // Recording has begun once a non-empty .mp4 appears directly in the cache dir.
        AppHost.idle(10000) { clips().any { it.length() > 0 } }
        val clip = clips().single()
        assertTrue(clip.length() > 0)
        // Robolectric's retriever reads no real media, so the duration the app will read is
        // registered for this path before recording stops.
        ShadowMediaMetadataRetriever.addMetadata(clip.path, MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs.toString())
        click(screen, R.id.video_capture)
        // The second click stops recording, and the wait ends when the cache file has been moved
        // away.
        AppHost.idle(5000) { !clip.exists() }
        return clip
    }

    @Test
    fun theRecordButtonPutsAClipIntoTheArchive() {
        val clip = record(3000)
        assertFalse(clip.exists())
        val name = archived().single()
        // The clip's name follows the snapshot pattern but ends in _manual_video.mp4.
        assertTrue(name, Regex("\\d+_-?\\d+_Yard gate_\\d{4}(_\\d\\d){5}_manual_video\\.mp4").matches(name))
    }

    @Test
    fun aClipOfTwoSecondsOrLessIsDropped() {
        // A 2000 ms clip is at the limit and is still dropped, while the 3000 ms clip of the test
        // above is kept.
        val clip = record(2000)
        assertFalse(clip.exists())
        assertTrue(archived().isEmpty())
    }
}
