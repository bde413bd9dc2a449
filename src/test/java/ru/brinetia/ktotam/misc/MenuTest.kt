/*
 * Covers the menu's settings screen, the RFID code, the bug report and the about dialog. Each test
 * starts servers and opens one menu item with MiscHost.startOnMenu, as a resident or as
 * MiscHost.TENANT. It works with the current dialog through MiscHost's dialog, find, tap and
 * texts. Results are read back from ControllerAudio, ControllerAppSettings and ControllerUser,
 * from toasts, from the intents the activity started and from the server's log.
 */
package ru.brinetia.ktotam.misc

import android.content.Intent
import android.view.View
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.CheckBox
import android.widget.NumberPicker
import android.widget.SeekBar
import android.widget.TextView
import com.dev.support.media.audio.ControllerAudio
import com.sup.dev.android.libs.screens.navigator.Navigator
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.brinetia.ktotam.AppHost
import ru.brinetia.ktotam.R
import ru.brinetia.ktotam.controllers.ControllerAppSettings
import ru.brinetia.ktotam.controllers.ControllerUser
import ru.brinetia.ktotam.controllers.push.ControllerPushGoogle
import ru.brinetia.ktotam.misc.MiscHost.dialog
import ru.brinetia.ktotam.misc.MiscHost.find
import ru.brinetia.ktotam.misc.MiscHost.s
import ru.brinetia.ktotam.misc.MiscHost.startOnMenu
import ru.brinetia.ktotam.misc.MiscHost.tap
import ru.brinetia.ktotam.misc.MiscHost.texts
import ru.brinetia.ktotam.screens.app_settings.ScreenSettings
import ru.brinetia.ktotam.screens.rfid.ScreenRfid
import stubs.server.Main

/** J49–J54: the menu's settings, RFID code, bug report and about dialog. */
@RunWith(RobolectricTestRunner::class)
class MenuTest {

    private lateinit var server: Main

    @Before
    fun setUp() {
        server = AppHost.startServers()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun micGainIsSavedFromItsSlider() {
        val activity = startOnMenu(R.id.vSettings)
        activity.findViewById<View>(R.id.vMic).performClick()
        val seek = find(dialog()) { it is SeekBar } as SeekBar
        // A progress of 15 must show x2.5 before saving and leave ControllerAudio's gain at 2.5
        // after it.
        seek.progress = 15
        assertTrue(texts(dialog()).contains("x2.5"))
        tap(dialog(), s(R.string.app_save))
        assertEquals(2.5f, ControllerAudio.getMicGain())
        assertEquals(s(R.string.app_settings_saved), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun autoSnapshotCheckBoxIsStoredAndShownAgain() {
        val activity = startOnMenu(R.id.vSettings)
        // Auto snapshot starts on, and one click on its row turns it off at once, with no save
        // step.
        assertTrue(ControllerAppSettings.isAutoSnapshot)
        activity.findViewById<View>(R.id.vAutoSnapshot).performClick()
        assertFalse(ControllerAppSettings.isAutoSnapshot)
        // Going back and reopening builds a new ScreenSettings, which must read the stored value.
        activity.onBackPressed()
        activity.findViewById<View>(R.id.vSettings).performClick()
        AppHost.idle(300)
        assertFalse((Navigator.getCurrent() as ScreenSettings).autoSnapshotChecked)
    }

    @Test
    fun archiveDepthDialogSavesDaysAndCleaning() {
        val activity = startOnMenu(R.id.vSettings)
        activity.findViewById<View>(R.id.vArchiveStorageTime).performClick()
        val picker = dialog().findViewById<NumberPicker>(R.id.vNumberPicker)
        // The defaults are 30 days, with the picker enabled.
        assertEquals(30, picker.value)
        assertEquals("дней", dialog().findViewById<TextView>(R.id.vLabel).text.toString())
        assertTrue(picker.isEnabled)
        picker.value = 7
        // Ticking the checkbox disables the picker. After saving, the depth is 7 and
        // isCleaningArchive is false.
        dialog().findViewById<CheckBox>(R.id.vCheckBox).performClick()
        assertFalse(picker.isEnabled)
        tap(dialog(), s(R.string.app_save))
        assertEquals(7, ControllerAppSettings.archiveStorageDepth)
        assertFalse(ControllerAppSettings.isCleaningArchive)
        assertEquals(s(R.string.app_settings_saved), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun rfidCodeReplacesTheRegisteredKeyAfterConfirmation() {
        // The log size before this test, so only lines added by this test are searched.
        val logged = Main.log().size
        startOnMenu(R.id.vRfid)
        // The wait ends on either a toast or the replace prompt, so a refusal ends it early and
        // the next assertion fails.
        AppHost.idle(5000) { ShadowToast.shownToastCount() > 0 || texts(dialog()).contains(s(R.string.app_replace)) }
        assertTrue(texts(dialog()).contains("Заменить ключ пользователя Ivanov Ivan Ivanovich?"))
        tap(dialog(), s(R.string.app_replace))
        AppHost.idle(5000) { Navigator.getCurrent() is ScreenRfid }
        // single requires exactly one code line for this phone since the mark. The code is the
        // text after ": ".
        val code = Main.log().drop(logged).single { it.startsWith("RFID registration code for +79161234567: ") }.substringAfter(": ")
        assertEquals(code, (Navigator.getCurrent() as ScreenRfid).vTextKey.text.toString())
        // The code shown on ScreenRfid and the one stored in ControllerUser must both equal the
        // logged one.
        assertEquals(code, ControllerUser.rfidKey)
    }

    @Test
    fun rfidCodeRefusedToResidentWithoutTheRight() {
        // For a tenant the error toast appears and ScreenRfid is never opened.
        startOnMenu(R.id.vRfid, MiscHost.TENANT)
        AppHost.idle(5000) { ShadowToast.shownToastCount() > 0 }
        assertEquals(s(R.string.app_error_rfid), ShadowToast.getTextOfLatestToast())
        assertFalse(Navigator.getCurrent() is ScreenRfid)
    }

    @Test
    fun bugReportGoesToTheMailApp() {
        val activity = startOnMenu(R.id.vError)
        // peek leaves the started intent in place, and nextStartedActivity then takes it.
        AppHost.idle(8000) { shadowOf(activity).peekNextStartedActivity() != null }
        val mail = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertEquals("help@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT)!!.startsWith("Отчёт об ошибке КтоТам 1.0.8.1337.1337 Android "))
        // The attachment's URI is opened through the content resolver and read as text. The report
        // must begin with the user id and the current FCM token.
        val report = activity.contentResolver.openInputStream(mail.getParcelableExtra(Intent.EXTRA_STREAM)!!)!!.reader().readText()
        assertTrue(report.startsWith("UserId [1]\nToken FCM [" + ControllerPushGoogle.tokenNow + "]"))
        assertTrue(report.contains("User id[1] fullName[Ivanov Ivan Ivanovich]"))
    }

    @Test
    fun bugReportWithoutMailAppSaysSo() {
        val activity = startOnMenu(R.id.vError)
        // With checkActivities(true), starting an intent that no activity resolves fails, and the
        // app must then show its no-app toast.
        shadowOf(activity.application).checkActivities(true)
        AppHost.idle(8000) { ShadowToast.shownToastCount() > 0 }
        assertEquals(s(R.string.app_error_appropriate_app), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aboutDialogShowsVersionAndDialsSupport() {
        val activity = startOnMenu(R.id.vAbout)
        val shown = texts(dialog())
        assertTrue(shown.contains("Версия 1.0.8.1337"))
        assertFalse(shown.contains("Отладочная сборка"))
        val support = dialog().findViewById<TextView>(R.id.support)
        // The support text carries exactly one ClickableSpan. Clicking it must start ACTION_DIAL
        // with a tel: URI that keeps only the plus sign and digits.
        assertEquals("Поддержка: +7 (000) 000-00-00", support.text.toString())
        (support.text as Spanned).getSpans(0, support.text.length, ClickableSpan::class.java).single().onClick(support)
        val dial = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:+70000000000", dial.dataString)
    }
}
