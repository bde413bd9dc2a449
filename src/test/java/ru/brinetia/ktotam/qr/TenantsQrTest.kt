/*
 * Drives the tenants screen of an app run under Robolectric against the test servers. Each test
 * logs in as the apartment's owner, opens ScreenTenants and picks an item from the overflow menu
 * to add a tenant or a SIP monitor. The helpers openTenants, menu and scanSipMonitor run in that
 * order, and each waits with AppHost.idle for the next screen or toast, so no check reads a screen
 * that has not finished loading. Toast checks reset ShadowToast first, because toast() only reads
 * the latest toast.
 */
package ru.brinetia.ktotam.qr

import android.Manifest
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.sup.dev.android.libs.screens.navigator.Navigator
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.brinetia.ktotam.AppHost
import ru.brinetia.ktotam.R
import ru.brinetia.ktotam.app.AppActivity
import ru.brinetia.ktotam.controllers.ControllerContactsTest
import ru.brinetia.ktotam.screens.tenants.ScreenTenantAddNew
import ru.brinetia.ktotam.screens.tenants.ScreenTenants
import ru.brinetia.ktotam.screens.tenants.ScreenTenantsContactsRegistration

/** J42, J43, J46 on the tenants screen of apartment 12 (its owner Nurlanov; no tenants, no SIP monitors in the seed). */
@RunWith(RobolectricTestRunner::class)
class TenantsQrTest {

    /**
     * JUnit makes a new instance for each test method, so each test starts its own servers here
     * and stop() shuts them down after it.
     */
    private val server = AppHost.startServers()

    @After
    fun stop() = server.stop()

    private fun openTenants(): AppActivity {
        val activity = AppHost.startApp()
        QrHost.login(server, "+77011234567")
        Navigator.to(ScreenTenants("12", "Abaya 20, 3") {})
        // Waits up to 5000 ms until a shown text starts with the owner's last name, which means
        // the tenants list has loaded.
        AppHost.idle(5000) { QrHost.shown(activity).any { it.startsWith("Nurlanov") } }
        return activity
    }

    private fun menu(activity: AppActivity, item: Int) {
        QrHost.clickIcon(activity, R.drawable.ic_menu_white)
        QrHost.click(activity, activity.getString(item))
        // Waits until the chosen item has taken the navigator off ScreenTenants.
        AppHost.idle(3000) { Navigator.getCurrent() !is ScreenTenants }
    }

    private fun scanSipMonitor(activity: AppActivity, text: String) {
        menu(activity, R.string.add_sip_monitor)
        QrHost.showCamera(text)
        // Every scan outcome tested here ends back on ScreenTenants with a toast, so this wait
        // covers both the accepted and the refused QR.
        AppHost.idle(3000) { Navigator.getCurrent() is ScreenTenants && ShadowToast.shownToastCount() > 0 }
    }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun inviteShowsTheApartmentKeyAsQr() {
        val activity = openTenants()
        menu(activity, R.string.add_tenant)

        // The add-tenant screen's vImage must hold a BitmapDrawable; any other drawable makes the
        // cast throw and fails the test.
        val bitmap = ((Navigator.getCurrent() as ScreenTenantAddNew).findViewById<ImageView>(R.id.vImage).drawable as BitmapDrawable).bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        // getPixels fills ARGB ints row by row with a stride equal to the width, the layout
        // RGBLuminanceSource expects; a 200 by 200 image gives 40000 ints.
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        // HybridBinarizer turns the luminance into black and white before QRCodeReader decodes it,
        // so this checks that the QR encodes exactly the apartment's invite key.
        assertEquals("INV-12-5B19AA", QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text)
    }

    @Test
    fun addSipMonitorFromItsQr() {
        val activity = openTenants()
        // The camera permission is granted before the scan, so no permission request comes between
        // the menu item and the scanner.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        scanSipMonitor(activity, "Model=SM700W;MAC=00-00-5E-00-53-02;User=admin;Password=secret;HttpPort=8080")
        // The QR writes the MAC with dashes, but the list must show it with colons, so the wait is
        // for the app's reformatted form.
        AppHost.idle(5000) { QrHost.shown(activity).contains("00:00:5E:00:53:02") }

        assertTrue(QrHost.shown(activity).containsAll(listOf("00:00:5E:00:53:02", activity.getString(R.string.sip_monitor))))
    }

    @Test
    fun sipMonitorQrsThatCannotBeAddedShowWhy() {
        val activity = openTenants()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // The first text is not in key=value form at all; the second differs from the accepted QR
        // of addSipMonitorFromItsQr only by lacking HttpPort. Both must give the wrong-QR toast.
        for (text in listOf("https://example.org/", "Model=SM700W;MAC=00-00-5E-00-53-02;User=admin;Password=secret")) {
            // Resetting before each scan means both the wait in scanSipMonitor and toast() see
            // only the toast of this scan.
            ShadowToast.reset()
            scanSipMonitor(activity, text)
            // The scanned text is the assertion message, so a failure tells which of the two QRs
            // was accepted.
            assertEquals(text, activity.getString(R.string.tenants_error_wrong_qr_code), toast())
        }
        ShadowToast.reset()
        // A complete QR with another MAC; the app must report it with sip_monitor_registered_error
        // rather than the wrong-QR message.
        scanSipMonitor(activity, "Model=SM700W;MAC=00-00-5E-00-53-01;User=admin;Password=admin;HttpPort=80")
        assertEquals(activity.getString(R.string.sip_monitor_registered_error), toast())
    }

    @Test
    fun addTenantFromThePhonesContacts() {
        // The test contacts provider is registered under the contacts authority before the app
        // starts, so the picker reads Ivan Ivanov and his two numbers from it.
        Robolectric.setupContentProvider(ControllerContactsTest.Book::class.java, "com.android.contacts")
        val activity = openTenants()
        menu(activity, R.string.add_tenant)
        Navigator.getCurrent()!!.findViewById<View>(R.id.vAddFromContacts).performClick()
        QrHost.answerPermission(activity, true)
        AppHost.idle(3000) { QrHost.shown(activity).contains("Ivan Ivanov") }

        QrHost.click(activity, "Ivan Ivanov")
        assertTrue(QrHost.shown(activity).containsAll(listOf(activity.getString(R.string.contacts_title_choose_number), "+79123456789", "+79120001122")))
        // Choosing the second of the two numbers opens ScreenTenantsContactsRegistration for it.
        QrHost.click(activity, "+79120001122")
        val registration = Navigator.getCurrent() as ScreenTenantsContactsRegistration
        registration.findViewById<View>(R.id.vRegButton).performClick()
        // The first click makes the name fields appear (vLastname becomes shown); the second click
        // submits the form.
        AppHost.idle(3000) { registration.findViewById<View>(R.id.vLastname).isShown }
        registration.findViewById<View>(R.id.vRegButton).performClick()
        // Registration is done when the app is back on the tenants list and the new tenant appears
        // last name first.
        AppHost.idle(5000) { Navigator.getCurrent() is ScreenTenants && QrHost.shown(activity).any { it.startsWith("Ivanov Ivan") } }

        assertTrue(QrHost.shown(activity).contains(activity.getString(R.string.tenants_tenant)))
        assertTrue(QrHost.shown(activity).any { it.startsWith("Ivanov Ivan") })
    }

    @Test
    fun refusedCameraAndContactsShowTheirMessages() {
        val activity = openTenants()
        menu(activity, R.string.add_sip_monitor)
        // The camera permission is refused, and the app must answer with its camera permission
        // toast.
        QrHost.answerPermission(activity, false)
        assertEquals(activity.getString(R.string.app_error_permission_camera), toast())

        menu(activity, R.string.add_tenant)
        Navigator.getCurrent()!!.findViewById<View>(R.id.vAddFromContacts).performClick()
        QrHost.answerPermission(activity, false)
        assertEquals(activity.getString(R.string.app_error_permission_contacts), toast())
        // A refused contacts permission leaves the user on the add-tenant screen instead of going
        // back or on.
        assertTrue(Navigator.getCurrent() is ScreenTenantAddNew)
    }
}
