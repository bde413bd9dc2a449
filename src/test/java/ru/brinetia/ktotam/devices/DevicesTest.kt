/*
 * Checks the home tab's device list, adding an address by activation key and the journal tab
 * through the app's own UI. Each test runs on fresh servers with a resident logged in by Ui.login.
 * Waits go through AppHost.idle and Ui.tap, each with a condition on the shown text or on
 * Navigator's current screen. Setting Constants.SERVER to server.url() + "/gone" makes loading
 * fail, and restoring it lets the retry succeed.
 */
package ru.brinetia.ktotam.devices

import com.sup.dev.android.libs.screens.navigator.Navigator
import com.sup.dev.android.views.settings.SettingsField
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.brinetia.ktotam.AppHost
import ru.brinetia.ktotam.R
import ru.brinetia.ktotam.app.Constants
import ru.brinetia.ktotam.controllers.ControllerDevices
import ru.brinetia.ktotam.screens.add_address.ScreenAddNewAddress
import ru.brinetia.ktotam.screens.device_list.ScreenDeviceList
import ru.brinetia.ktotam.screens.journal.ScreenJournal
import ru.brinetia.ktotam.screens.video.ScreenVideo
import stubs.server.Main

/** J14 device list, J16 adding an address by its activation key, J38 the journal. */
@RunWith(RobolectricTestRunner::class)
class DevicesTest {

    private lateinit var server: Main

    @Before
    fun start() {
        server = AppHost.startServers()
    }

    @After
    fun stop() = server.stop()

    @Test
    fun homeTabListsTheResidentsDevicesAndACardOpensItsVideo() {
        val activity = Ui.login("+79161234567")
        // For this resident the list must show Yard gate and Entrance 1 under Lenina 5. The device
        // named just Entrance only appears for the other resident in the activation-key test.
        AppHost.idle(20000) { Ui.shows(activity, "Yard gate") }
        assertTrue(Ui.shows(activity, "Entrance 1"))
        assertTrue(Ui.shows(activity, Ui.s(R.string.devices_address, "5", "Lenina")))
        assertFalse(Ui.shows(activity, "Entrance"))
        // getCash holds the loaded devices; their ids are sorted because the order is not what is
        // asserted.
        assertEquals(listOf("100", "101"), ControllerDevices.getCash().map { it.id }.sorted())

        Ui.tap(activity, "Yard gate") { Navigator.getCurrent() is ScreenVideo }
        assertEquals("101", (Navigator.getCurrent() as ScreenVideo).device.id)
    }

    @Test
    fun aListThatCannotBeLoadedShowsTheErrorAndItsRetryLoadsIt() {
        val activity = Ui.login("+79161234567")
        // Leaves for the journal first, so the devices tab is entered again after the server URL
        // has been broken.
        Ui.tap(activity, Ui.s(R.string.archive_title)) { Navigator.getCurrent() is ScreenJournal }
        Constants.SERVER = server.url() + "/gone"
        Ui.tap(activity, Ui.s(R.string.devices_title)) { Ui.shows(activity, Ui.s(R.string.app_repeat)) }
        assertTrue(Ui.shows(activity, Ui.s(R.string.app_error_internet)))
        assertFalse(Ui.shows(activity, "Entrance 1"))

        Constants.SERVER = server.url()
        // Retrying after the URL is restored loads the list and removes the error text.
        Ui.tap(activity, Ui.s(R.string.app_repeat)) { Ui.shows(activity, "Entrance 1") }
        assertFalse(Ui.shows(activity, Ui.s(R.string.app_error_internet)))
    }

    @Test
    fun anAddressIsAddedByItsActivationKeyAndAnUnknownKeyIsRefused() {
        val activity = Ui.login("+77011234567")
        AppHost.idle(20000) { Ui.shows(activity, "Entrance") }
        (Navigator.getCurrent() as ScreenDeviceList).vFab.performClick()
        Ui.tap(activity, Ui.s(R.string.add_address)) { Navigator.getCurrent() is ScreenAddNewAddress }
        val screen = Navigator.getCurrent() as ScreenAddNewAddress
        val field = screen.findViewById<SettingsField>(R.id.field)

        // Blanks alone keep vEnter disabled.
        field.setText("   ")
        assertFalse(screen.vEnter.isEnabled)
        field.setText("9999-0000")
        screen.vEnter.performClick()
        AppHost.idle(20000) { Ui.toast() != null }
        assertEquals(Ui.s(R.string.app_error_invalid_apartment_activation_password), Ui.toast())
        // A refused key leaves the same screen instance on top.
        assertTrue(Navigator.getCurrent() === screen)

        field.setText("2222-3333")
        screen.vEnter.performClick()
        // After the accepted key the app is back on the device list, which now shows Yard gate and
        // Entrance 1 as well.
        AppHost.idle(20000) { Ui.shows(activity, "Yard gate") }
        assertTrue(Navigator.getCurrent() is ScreenDeviceList)
        assertTrue(Ui.shows(activity, "Entrance 1"))
    }

    @Test
    fun journalTabShowsTheBellsAndDoorOpeningsOfMyDevices() {
        val activity = Ui.login("+79161234567")
        // Journal lines are built from the bell and door-opening templates filled with device
        // names. A bell from the other resident's Entrance must not appear.
        Ui.tap(activity, Ui.s(R.string.archive_title)) { Ui.shows(activity, Ui.s(R.string.journal_text_bell, "Yard gate")) }
        assertTrue(Navigator.getCurrent() is ScreenJournal)
        assertTrue(Ui.shows(activity, Ui.s(R.string.journal_text_open_door, "Entrance 1")))
        assertTrue(Ui.shows(activity, "2026-12-10"))
        assertFalse(Ui.shows(activity, Ui.s(R.string.journal_text_bell, "Entrance")))
    }
}
