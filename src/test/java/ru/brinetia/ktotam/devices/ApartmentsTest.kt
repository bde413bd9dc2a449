/*
 * Drives the tenants tab through the app's own UI against the servers from AppHost.startServers,
 * which are started before and stopped after each test. addresses logs a resident in with Ui.login
 * and opens the tab. apartment goes one step further into the owner's apartment, and menu opens
 * the toolbar's icon menu and taps an item. Tests tap rows and confirm dialogs, then check the
 * texts Ui.shows finds, the latest toast and the screen type Navigator holds. One test points
 * Constants.SERVER at server.url() + "/gone" to get the connection error.
 */
package ru.brinetia.ktotam.devices

import android.Manifest
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.brinetia.ktotam.AppHost
import ru.brinetia.ktotam.R
import ru.brinetia.ktotam.app.Constants
import ru.brinetia.ktotam.app.AppActivity
import ru.brinetia.ktotam.screens.tenants.ScreenTenantAddNew
import ru.brinetia.ktotam.screens.tenants.ScreenTenants
import ru.brinetia.ktotam.screens.tenants.ScreenTenantsApartments
import ru.brinetia.ktotam.screens.tenants.ScreenTenantsContacts
import ru.brinetia.ktotam.screens.tenants.ScreenTenantsContactsRegistration
import stubs.server.Main

/** J39-J41, J44, J45, J47, J48: my addresses, an apartment's tenants and SIP monitors. */
@RunWith(RobolectricTestRunner::class)
class ApartmentsTest {

    private lateinit var server: Main
    private val owner = "Ivanov Ivan Ivanovich"
    private val tenant = "Petrova Anna Sergeevna"
    /**
     * apartment() waits for this text to appear and takes it as the sign that tenants and monitors
     * are loaded.
     */
    private val monitor = "00:00:5E:00:53:01"
    /** Lenina 5, apartment 12, in the order the app gives an English-speaking phone (Robolectric's). */
    private val address get() = Ui.s(R.string.devices_address_apartment, "5", "Lenina", "12")

    @Before
    fun start() {
        // Paired with stop in @After, so each test starts on fresh servers.
        server = AppHost.startServers()
    }

    @After
    fun stop() = server.stop()

    /** The tenants tab of a logged-in resident, its addresses loaded. */
    private fun addresses(phone: String): AppActivity {
        val activity = Ui.login(phone)
        // The tap waits until the address text is shown, then the screen type is asserted.
        Ui.tap(activity, Ui.s(R.string.tenants_title)) { Ui.shows(activity, address) }
        assertTrue(Navigator.getCurrent() is ScreenTenantsApartments)
        return activity
    }

    /** The owner's apartment 12 on Lenina 5, its tenants and monitors loaded. */
    private fun apartment(): AppActivity {
        val activity = addresses("+79161234567")
        Ui.tap(activity, address) { Ui.shows(activity, monitor) }
        assertTrue(Navigator.getCurrent() is ScreenTenants)
        return activity
    }

    private fun menu(activity: AppActivity, item: Int, until: () -> Boolean) {
        // Navigator.getCurrent() is searched as a view tree for the first Toolbar. Among its
        // children, the last ImageView that is not an ImageButton and has a click listener is
        // taken as the menu icon.
        val toolbar = findToolbar(Navigator.getCurrent()!!)!!
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.last { it is ImageView && it !is ImageButton && it.hasOnClickListeners() }.performClick()
        // Half a second lets the menu appear before its item text is looked up.
        AppHost.idle(500)
        Ui.tap(activity, Ui.s(item), until)
    }

    /**
     * Depth-first search: returns the view itself if it is a Toolbar, else the first Toolbar among
     * its children in order, or null.
     */
    private fun findToolbar(v: View): Toolbar? = v as? Toolbar
            ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findToolbar(g.getChildAt(it)) } }

    @Test
    fun ownerOpensHisAddressWithItsOwnerTenantsAndSipMonitors() {
        val activity = apartment()
        assertTrue(Ui.shows(activity, owner))
        assertTrue(Ui.shows(activity, tenant))
        assertTrue(Ui.shows(activity, Ui.s(R.string.tenants_owner)))
        assertTrue(Ui.shows(activity, Ui.s(R.string.tenants_tenant)))
        assertTrue(Ui.shows(activity, Ui.s(R.string.sip_monitor)))
        // The owner's own row keeps its delete button hidden.
        assertFalse(Ui.inRow(activity, owner, R.id.vTenantDelete).isShown)
    }

    @Test
    fun ownerRemovesATenant() {
        val activity = apartment()
        // inRow climbs from the tenant's name to the first parent that holds vTenantDelete.
        Ui.inRow(activity, tenant, R.id.vTenantDelete).performClick()
        AppHost.idle(500)
        assertTrue(Ui.shows(activity, Ui.s(R.string.tenants_remove_confirm)))
        // The condition waits for the tenant to vanish while the owner stays, so the assertions
        // below see the reloaded list.
        Ui.tap(activity, Ui.s(R.string.app_remove)) { !Ui.shows(activity, tenant) && Ui.shows(activity, owner) }
        assertFalse(Ui.shows(activity, tenant))
        assertTrue(Ui.shows(activity, owner))
    }

    @Test
    fun aTenantTheServerDidNotRemoveStaysWithTheConnectionError() {
        val activity = apartment()
        // Redirected only after the apartment has loaded, so it is the removal request that fails.
        Constants.SERVER = server.url() + "/gone"
        Ui.inRow(activity, tenant, R.id.vTenantDelete).performClick()
        AppHost.idle(500)
        Ui.tap(activity, Ui.s(R.string.app_remove)) { Ui.toast() != null }
        assertEquals(Ui.s(R.string.app_error_conection), Ui.toast())
        // The tenant's row remains after the failed removal.
        assertTrue(Ui.shows(activity, tenant))
    }

    @Test
    fun ownerRemovesASipMonitor() {
        val activity = apartment()
        Ui.inRow(activity, monitor, R.id.vSipMonitorDelete).performClick()
        AppHost.idle(500)
        assertTrue(Ui.shows(activity, Ui.s(R.string.sip_monitor_remove_confirm)))
        Ui.tap(activity, Ui.s(R.string.app_remove)) { !Ui.shows(activity, monitor) && Ui.shows(activity, tenant) }
        assertFalse(Ui.shows(activity, monitor))
        assertTrue(Ui.shows(activity, tenant))
    }

    @Test
    fun ownerAddsATenantByATypedPhoneInTwoSteps() {
        // READ_CONTACTS is granted before the flow reaches the contacts screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS)
        val activity = apartment()
        menu(activity, R.string.add_tenant) { Navigator.getCurrent() is ScreenTenantAddNew }
        Navigator.getCurrent()!!.findViewById<View>(R.id.vAddFromContacts).performClick()
        // Waits up to 5 s for the contacts screen; its FAB then opens registration by a typed
        // phone.
        AppHost.idle(5000) { Navigator.getCurrent() is ScreenTenantsContacts }
        (Navigator.getCurrent() as ScreenTenantsContacts).vFab.performClick()
        AppHost.idle(500)
        val screen = Navigator.getCurrent() as ScreenTenantsContactsRegistration
        val button = screen.findViewById<View>(R.id.vRegButton)

        // The phone of someone who already lives there gets the app's own message.
        screen.findViewById<EditText>(R.id.vPhone).setText("9167654321")
        // A ten-digit phone enables the button at once.
        assertTrue(button.isEnabled)
        button.performClick()
        AppHost.idle(20000) { Ui.toast() != null }
        assertEquals(Ui.s(R.string.app_error_resident_the_tenant_apartment_other), Ui.toast())

        // An unknown phone asks for the name, then registers the tenant.
        screen.findViewById<EditText>(R.id.vPhone).setText("9035550011")
        button.performClick()
        // A phone the server does not know leads to the name fields, and right after they appear
        // the button is disabled.
        AppHost.idle(20000) { screen.findViewById<View>(R.id.vLastname).isShown }
        assertFalse(button.isEnabled)
        screen.findViewById<SettingsField>(R.id.vLastname).setText("Orlov")
        screen.findViewById<SettingsField>(R.id.vFirstname).setText("Oleg")
        button.performClick()
        // The expected row text ends with a space after the first name.
        AppHost.idle(20000) { Navigator.getCurrent() is ScreenTenants && Ui.shows(activity, "Orlov Oleg ") }
        assertTrue(Ui.shows(activity, "Orlov Oleg "))
        assertTrue(Ui.shows(activity, tenant))
    }

    @Test
    fun ownerDeletesHisAddress() {
        val activity = apartment()
        menu(activity, R.string.add_apartment_delete_address) { Ui.shows(activity, Ui.s(R.string.tenants_remove_address)) }
        // Deleting returns to the addresses list without the address; the toast is checked after
        // that.
        Ui.tap(activity, Ui.s(R.string.app_delete)) { Navigator.getCurrent() is ScreenTenantsApartments && !Ui.shows(activity, address) }
        assertEquals(Ui.s(R.string.tenants_removed_address), Ui.toast())
        // The extra 1.5 s checks that the screen stays on the list and the address does not come
        // back.
        AppHost.idle(1500)
        assertTrue(Navigator.getCurrent() is ScreenTenantsApartments)
        assertFalse(Ui.shows(activity, address))
    }

    @Test
    fun tenantRemovesTheAddressHeLivesAt() {
        // The tenant's address tap leads straight to the remove-address prompt, with no apartment
        // screen in between.
        val activity = addresses("+79167654321")
        Ui.tap(activity, address) { Ui.shows(activity, Ui.s(R.string.tenants_remove_address)) }
        Ui.tap(activity, Ui.s(R.string.app_delete)) { !Ui.shows(activity, address) }
        assertEquals(Ui.s(R.string.tenants_removed_address), Ui.toast())
        AppHost.idle(1500)
        assertFalse(Ui.shows(activity, address))
    }
}
