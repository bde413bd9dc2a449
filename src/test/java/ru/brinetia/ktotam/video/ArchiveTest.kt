/*
 * Exercises the snapshot archive kept on external storage. save() writes entries straight through
 * ControllerArchive, then most tests log in and walk from the folders list of days to a day and on
 * to the full view, checking what the screens show, which files exist and what gets shared or
 * deleted. Day names come from today's calendar through day(), so dd.MM.yyyy labels and yyyy_MM_dd
 * folders always match the run date. The last tests call ControllerArchive.init() with changed
 * settings to check the clean-up by storage depth. start() marks storage mounted before each test
 * so saving can succeed.
 */
package ru.brinetia.ktotam.video

import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.sup.dev.android.libs.screens.navigator.Navigator
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import ru.brinetia.ktotam.AppHost
import ru.brinetia.ktotam.R
import ru.brinetia.ktotam.app.AppActivity
import ru.brinetia.ktotam.controllers.ControllerAppSettings
import ru.brinetia.ktotam.controllers.archive.ControllerArchive
import ru.brinetia.ktotam.devices.Ui
import ru.brinetia.ktotam.model.entities.MDevice
import ru.brinetia.ktotam.model.entities.SnapshotEntity
import ru.brinetia.ktotam.screens._views.ViewPinchImage
import ru.brinetia.ktotam.screens.archive.day.CardArchiveDay
import ru.brinetia.ktotam.screens.archive.day.ScreenArchiveDay
import ru.brinetia.ktotam.screens.archive.folders.ScreenArchiveFolders
import ru.brinetia.ktotam.screens.archive.views.ScreenArchiveView
import ru.brinetia.ktotam.screens.archive.views.ViewVideo
import stubs.server.Main
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone

/** J31–J37: the archive's days, a day, the full view, sharing, deleting snapshots and days, the clean-up by depth. */
@RunWith(RobolectricTestRunner::class)
class ArchiveTest {

    private lateinit var server: Main
    /**
     * Computed on every use from ControllerArchive.external(); it holds one folder per day, named
     * yyyy_MM_dd as the deletion and naming tests expect.
     */
    private val root get() = File(ControllerArchive.external(), "snapshots/archive")

    @Before
    fun start() {
        server = AppHost.startServers()
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
    }

    @After
    fun stop() = server.stop()

    /** An archived snapshot (or clip) of [device] taken [daysAgo] days ago at 10:20:[second], as the app writes it. */
    private fun save(device: String, daysAgo: Int, video: Boolean = false, second: Int = 30): SnapshotEntity {
        // Only day, hour, minute and second are set, and milliseconds stay from now. For example,
        // daysAgo 3 and second 30 give 10:20:30 local time three days before the run.
        val date = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -daysAgo); set(Calendar.HOUR_OF_DAY, 10); set(Calendar.MINUTE, 20); set(Calendar.SECOND, second) }
        // The id is the time in milliseconds and the zone's raw offset in milliseconds, joined by
        // an underscore; 10800000 is the offset of a zone three hours ahead of UTC, the form
        // archiveFilesAreNamedByIdDeviceDateAndKind uses.
        val snapshot = SnapshotEntity("${date.timeInMillis}_${TimeZone.getDefault().rawOffset}")
        snapshot.data = byteArrayOf(1, 2, 3)
        if (video) snapshot.type = SnapshotEntity.Types.VIDEO
        // The device carries only a name, which is all the file name takes from it; the save is
        // done at once, so the file exists when save() returns.
        ControllerArchive.saveSnapshotNow(MDevice().apply { name = device }, snapshot)
        return snapshot
    }

    private fun day(daysAgo: Int, pattern: String = "dd.MM.yyyy") =
            SimpleDateFormat(pattern).format(Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -daysAgo) }.time)

    private fun openArchive(): AppActivity {
        val activity = Ui.login("+79161234567")
        // Taps the entry labelled archive_error_delete_day_group, the same text the folders
        // screen's toolbar must show, and waits until today's day is listed; every test that opens
        // the archive saves an entry for today so this wait can end.
        Ui.tap(activity, Ui.s(R.string.archive_error_delete_day_group)) { Ui.shows(activity, day(0)) }
        assertTrue(Navigator.getCurrent() is ScreenArchiveFolders)
        return activity
    }

    @Test
    fun theArchiveTabListsTheDaysNewestFirst() {
        save("Yard gate", 3)
        save("Entrance 1", 0)
        val activity = openArchive()
        val texts = AppHost.texts(activity)
        // Newest first: today's index must be 0 or more, that is, shown, and below the index of
        // the day three days back; the whole text list is the failure message.
        assertTrue(texts.toString(), texts.indexOf(day(0)) in 0 until texts.indexOf(day(3)))
        assertEquals(listOf(Ui.s(R.string.archive_error_delete_day_group)), titles(Navigator.getCurrent()!!))
    }

    @Test
    fun aDayShowsItsSnapshotsAndClips() {
        save("Yard gate", 1)
        save("Yard gate", 1, video = true, second = 40)
        save("Entrance 1", 0)
        val activity = openArchive()
        Ui.tap(activity, day(1)) { Navigator.getCurrent() is ScreenArchiveDay }
        val screen = Navigator.getCurrent() as ScreenArchiveDay
        // The image and the clip saved one day back make two cards; today's entry belongs to
        // another day and must not appear here.
        AppHost.idle(3000) { screen.adapter.size() == 2 }
        assertEquals(listOf(day(1)), titles(screen))
        // Pairs each card's kind with its vPlay visibility, so only the clip may show a play icon.
        val plays = screen.adapter[CardArchiveDay::class]
                .map { it.snapshot.type to it.view!!.findViewById<View>(R.id.vPlay).visibility }.toSet()
        assertEquals(setOf(SnapshotEntity.Types.IMAGE to View.GONE, SnapshotEntity.Types.VIDEO to View.VISIBLE), plays)
    }

    /** Opens the day [daysAgo] and taps the card of [snapshot]. */
    private fun openSnapshot(activity: AppActivity, daysAgo: Int, snapshot: SnapshotEntity, cards: Int): ScreenArchiveView {
        Ui.tap(activity, day(daysAgo)) { Navigator.getCurrent() is ScreenArchiveDay }
        val screen = Navigator.getCurrent() as ScreenArchiveDay
        // cards is how many entries the day holds; waiting for all of them keeps card() from
        // missing one that has not loaded yet.
        AppHost.idle(3000) { screen.adapter.size() == cards }
        card(screen, snapshot).findViewById<View>(R.id.vTouch).performClick()
        AppHost.idle(3000) { Navigator.getCurrent() is ScreenArchiveView }
        return Navigator.getCurrent() as ScreenArchiveView
    }

    /**
     * first() throws when no card has the snapshot's id, and view!! throws when that card has not
     * been bound to a view yet.
     */
    private fun card(screen: ScreenArchiveDay, snapshot: SnapshotEntity) = screen.adapter[CardArchiveDay::class].first { it.snapshot.id == snapshot.id }.view!!

    private fun <T : View> all(v: View, type: Class<T>): List<T> =
            if (type.isInstance(v)) listOf(type.cast(v)) else if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it), type) } else emptyList()

    /** The texts shown on the screen's toolbar, each white on the dark bar. */
    private fun titles(screen: View) = all(screen.findViewById<Toolbar>(R.id.vToolbar), TextView::class.java).filter { it.isShown }
            .onEach { assertEquals(Color.WHITE, it.currentTextColor) }.map { it.text.toString() }

    /**
     * The full view's title, the entry's time then the device name, for example "10:20:50 Entrance
     * 1" for an entry saved by save() with second 50.
     */
    private fun title(snapshot: SnapshotEntity, device: String) = SimpleDateFormat("HH:mm:ss").format(snapshot.date.time) + " " + device

    @Test
    fun aSnapshotOpensFullScreenAndTheNextPagePlaysTheClip() {
        val image = save("Entrance 1", 0, second = 50)
        // The image at 10:20:50 and the clip at 10:20:10 on the same day; the image must be page 0
        // and the clip page 1, so the pages run newest first.
        val clip = save("Yard gate", 0, video = true, second = 10)
        val activity = openArchive()
        val screen = openSnapshot(activity, 0, image, 2)
        AppHost.idle(3000) { Ui.shows(activity, title(image, "Entrance 1")) }
        assertTrue(Ui.shows(activity, title(image, "Entrance 1")))
        val pager = screen.findViewById<ViewPager>(R.id.vPager)
        assertEquals(0, pager.currentItem)
        // Exactly one ViewPinchImage must be shown, and it must have its drawable loaded.
        assertNotNull(all(pager, ViewPinchImage::class.java).single { it.isShown }.drawable)

        // false skips the scroll animation, so the page changes at once and a short idle is
        // enough.
        pager.setCurrentItem(1, false)
        AppHost.idle(1000)
        assertTrue(Ui.shows(activity, title(clip, "Yard gate")))
        assertEquals(1, all(pager, ViewVideo::class.java).count { it.isShown })
        val seek = Rect().also { r -> all(pager, SeekBar::class.java).single { it.isShown }.getGlobalVisibleRect(r) }
        val share = Rect().also { screen.findViewById<View>(R.id.vShare).getGlobalVisibleRect(it) }
        // The visible seek bar of the clip and the share button must not overlap on screen.
        assertFalse(Rect.intersects(seek, share))
    }

    @Test
    fun theShareButtonSendsTheFileThroughTheFileProvider() {
        val image = save("Entrance 1", 0)
        val activity = openArchive()
        val screen = openSnapshot(activity, 0, image, 1)
        screen.findViewById<View>(R.id.vShare).performClick()
        // The share click must have started an activity, and the checks below read its intent.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, intent.action)
        val uri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("ru.brinetia.ktotam.provider", uri.authority)
        // The content URI's path is /archive, then the yyyy_MM_dd day folder, then the file's own
        // name.
        assertEquals("/archive/${day(0, "yyyy_MM_dd")}/${image.source!!.name}", uri.path)
        // The MIME type is answered by the app's provider for the shared .jpg file.
        assertEquals("image/jpeg", activity.contentResolver.getType(uri))
    }

    @Test
    fun selectedSnapshotsAreDeletedWithTheirCards() {
        val kept = save("Yard gate", 0, second = 10)
        val gone = save("Entrance 1", 0, second = 50)
        val activity = openArchive()
        Ui.tap(activity, day(0)) { Navigator.getCurrent() is ScreenArchiveDay }
        val screen = Navigator.getCurrent() as ScreenArchiveDay
        AppHost.idle(3000) { screen.adapter.size() == 2 }
        // A long click on the card selects it, which offers the remove action tapped next.
        card(screen, gone).findViewById<View>(R.id.vTouch).performLongClick()
        Ui.tap(activity, Ui.s(R.string.app_remove))
        // The confirmation text is the one for a single entry, as only one card is selected.
        assertTrue(Ui.shows(activity, Ui.s(R.string.archive_remove_accept_one)))
        // Confirming deletes, and the wait ends once only one card is left in the adapter.
        Ui.tap(activity, Ui.s(R.string.app_delete)) { screen.adapter.size() == 1 }
        assertEquals(listOf(kept.id), screen.adapter[CardArchiveDay::class].map { it.snapshot.id })
        // The deleted entry's file is gone from disk while the other entry's file stays.
        assertFalse(gone.source!!.exists())
        assertTrue(kept.source!!.exists())
    }

    @Test
    fun aSelectedDayIsDeletedWithItsFiles() {
        save("Yard gate", 2)
        val today = save("Entrance 1", 0)
        val activity = openArchive()
        AppHost.idle(3000) { Ui.shows(activity, day(2)) }
        // Long-clicking the row's vTouch view selects the whole day instead of opening it.
        Ui.inRow(activity, day(2), R.id.vTouch).performLongClick()
        Ui.tap(activity, Ui.s(R.string.app_remove))
        Ui.tap(activity, Ui.s(R.string.app_delete)) { !Ui.shows(activity, day(2)) }
        assertFalse(Ui.shows(activity, day(2)))
        // Only today's folder is left under the archive root, so deleting a day removes its folder
        // too, not only its files.
        assertEquals(listOf(day(0, "yyyy_MM_dd")), root.list()!!.toList())
        assertTrue(today.source!!.exists())
    }

    @Test
    fun onStartDaysBeyondTheStorageDepthAreRemoved() {
        val old = save("Yard gate", 8)
        // With a depth of 7 the day exactly seven days back must stay and the day eight days back
        // must go.
        val edge = save("Yard gate", 7)
        ControllerAppSettings.archiveStorageDepth = 7
        // init() runs the clean-up with the settings just set; the wait after it lets the clean-up
        // finish.
        ControllerArchive.init()
        AppHost.idle(3000) { !old.source!!.exists() }
        // The old day's whole folder is removed, not just the file in it.
        assertFalse(old.source!!.parentFile!!.exists())
        assertTrue(edge.source!!.exists())
    }

    @Test
    fun withCleaningOffOrForOtherFoldersNothingIsRemoved() {
        val old = save("Yard gate", 40)
        // A folder whose name is not a date must survive every clean-up.
        File(root, "not_a_day").mkdirs()
        ControllerAppSettings.isCleaningArchive = false
        ControllerArchive.init()
        // The idle gives a clean-up that should not run a chance to run anyway, before the file is
        // checked.
        AppHost.idle(1000)
        assertTrue(old.source!!.exists())
        ControllerAppSettings.isCleaningArchive = true
        // With cleaning on again, the same init removes the 40-day-old entry under the current
        // depth setting, while not_a_day stays.
        ControllerArchive.init()
        AppHost.idle(3000) { !old.source!!.exists() }
        assertFalse(old.source!!.exists())
        assertTrue(File(root, "not_a_day").exists())
    }

    @Test
    fun archiveFilesAreNamedByIdDeviceDateAndKind() {
        // The name holds an underscore and runs long, to check how the device part of the file
        // name is built.
        val device = MDevice().apply { name = "Porch_gate of the building number 5, east" }
        val snapshot = SnapshotEntity("1764584730000_10800000").apply { data = byteArrayOf(1) }
        // Both entries share one id and time; only the kind tells their files apart.
        val clip = SnapshotEntity("1764584730000_10800000").apply { data = byteArrayOf(2); type = SnapshotEntity.Types.VIDEO }
        ControllerArchive.saveSnapshotNow(device, snapshot)
        ControllerArchive.saveSnapshotNow(device, clip)
        val stamp = SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(snapshot.date.time)
        // The stamp's first 10 characters, yyyy_MM_dd, name the day folder.
        val folder = File(root, stamp.substring(0, 10))
        // The underscore, which the file name uses between its fields, becomes a dash, and the
        // name is cut to its first 35 characters plus "...".
        val name = "1764584730000_10800000_Porch-gate of the building number 5..._" + stamp
        assertEquals(setOf(name + "_manual.jpg", name + "_manual_video.mp4"), folder.list()!!.toSet())

        var read: List<SnapshotEntity> = emptyList()
        // Reads the entries back by the folder's name; the callback sets read, which the wait
        // below polls.
        ControllerArchive.getSnapshots(folder.name, { read = it }, { throw it })
        AppHost.idle(3000) { read.isNotEmpty() }
        assertEquals(setOf(SnapshotEntity.Types.IMAGE, SnapshotEntity.Types.VIDEO), read.map { it.type }.toSet())
        // Both entries give back the id and the shortened device name as parsed from their file
        // names.
        assertTrue(read.all { it.id == snapshot.id && it.deviceName == "Porch-gate of the building number 5..." })
    }
}
