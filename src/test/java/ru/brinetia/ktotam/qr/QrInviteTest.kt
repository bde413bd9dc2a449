/*
 * Exercises reading the invitation QR with the camera. It covers registering a new tenant from the
 * login screen, accepting an invite while signed in and refusing the camera permission. It also
 * covers how often frames are decoded and giving up and retaking the camera along with the preview
 * surface. QrHost feeds preview frames through the shadow camera's callback, using an NV21 image
 * of the QR that LoaderQR draws. It answers permission requests by granting or denying them on the
 * shadow application. Each test instance starts its own servers when the field is set, and stop()
 * shuts them after the test.
 */
package ru.brinetia.ktotam.qr

import android.Manifest
import android.view.SurfaceView
import android.view.View
import com.sup.dev.android.libs.screens.navigator.Navigator
import com.sup.dev.android.tools.ToolsStorage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.brinetia.ktotam.AppHost
import ru.brinetia.ktotam.R
import ru.brinetia.ktotam.app.AppActivity
import ru.brinetia.ktotam.devices.Ui
import ru.brinetia.ktotam.screens.auth.ScreenAuth
import ru.brinetia.ktotam.screens.auth.ScreenRegistration
import ru.brinetia.ktotam.screens.auth.ScreenSmsInput
import ru.brinetia.ktotam.screens.qr.ScreenQRCapture
import ru.brinetia.ktotam.screens.device_list.ScreenDeviceList
import ru.brinetia.ktotam.screens.splash.ScreenPrivatePolicy
import stubs.server.Main

/** J9, J10: the invitation QR (apartment 10's invite key in the stand-in's seed) read by the camera. */
@RunWith(RobolectricTestRunner::class)
class QrInviteTest {

    /**
     * JUnit makes a new instance for each test, so this runs once per test.
     */
    private val server = AppHost.startServers()
    private val inviteKey = "INV-10-7F3A91"

    @After
    fun stop() = server.stop()

    private fun startLoggedOut(): AppActivity {
        // With the privacy flag set, start goes to ScreenAuth instead of ScreenPrivatePolicy.
        ToolsStorage.put(ScreenPrivatePolicy.KEY_PRIVACY_SHOW, true)
        val activity = AppHost.startApp()
        AppHost.idle(8000) { Navigator.getCurrent() is ScreenAuth }
        // The scanner asks for the camera permission, which the tests then answer through
        // lastRequestedPermission.
        activity.findViewById<View>(R.id.receive_invite_button).performClick()
        AppHost.idle(300)
        return activity
    }

    @Test
    fun registerAsTenantFromTheInviteQr() {
        val activity = startLoggedOut()
        QrHost.answerPermission(activity, true)
        QrHost.showCamera(inviteKey)
        AppHost.idle(5000) { Navigator.getCurrent() is ScreenRegistration }

        val registration = Navigator.getCurrent() as ScreenRegistration
        // Registering from an invite shows no password field.
        assertEquals(View.GONE, registration.vPassword.visibility)
        // The field takes the number without +7, while the SMS code is looked up for the full
        // "+79035550011".
        registration.xPhone.vField.setText("9035550011")
        registration.vLastname.setText("Smirnov")
        registration.vFirstname.setText("Oleg")
        registration.vRegButton.performClick()
        AppHost.idle(5000) { Navigator.getCurrent() is ScreenSmsInput }
        (Navigator.getCurrent() as ScreenSmsInput).applySmsCode(QrHost.smsCode(server, "+79035550011")!!)
        // Apartment 10's doors appearing means the new tenant is signed in.
        AppHost.idle(15000) { AppHost.texts(activity).contains("Entrance 1") }

        assertTrue(AppHost.texts(activity).containsAll(listOf("Entrance 1", "Yard gate")))
        assertTrue(Main.log().any { it.startsWith("resident +79035550011 registered") })
    }

    @Test
    fun acceptTheInviteQrWhileLoggedIn() {
        val activity = AppHost.startApp()
        // This resident starts with a single "Entrance" before the invite.
        QrHost.login(server, "+77011234567")
        AppHost.idle(5000) { AppHost.texts(activity).contains("Entrance") }
        assertEquals(listOf("Entrance"), AppHost.texts(activity).filter { it.startsWith("Entrance") || it == "Yard gate" })
        // Granting ahead means the scanner opens with no permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)

        (Navigator.getCurrent() as ScreenDeviceList).vFab.performClick()
        Ui.tap(activity, Ui.s(R.string.auth_receive_invite)) { Navigator.getCurrent() is ScreenQRCapture }
        QrHost.showCamera(inviteKey)
        AppHost.idle(8000) { AppHost.texts(activity).contains("Entrance 1") }

        // The resident keeps the own "Entrance" and gains apartment 10's two doors.
        assertTrue(AppHost.texts(activity).containsAll(listOf("Entrance", "Entrance 1", "Yard gate")))
    }

    @Test
    fun refusedCameraClosesTheInviteScreen() {
        val activity = startLoggedOut()
        QrHost.answerPermission(activity, false)

        assertEquals(activity.getString(R.string.app_error_permission_camera), ShadowToast.getTextOfLatestToast())
        // With the camera refused, the scanner closes and ScreenAuth is shown again.
        assertTrue(Navigator.getCurrent() is ScreenAuth)
    }

    /** The scanner opened over the start, the camera allowed; [onRead] gets what it reads. */
    private fun openScanner(onRead: (String) -> Unit): ScreenQRCapture {
        AppHost.startApp()
        // Without the privacy flag, start stops at ScreenPrivatePolicy, and the scanner is pushed
        // over it.
        AppHost.idle(3000) { Navigator.getCurrent() is ScreenPrivatePolicy }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // The callback passes on the read key and drops the second argument.
        val screen = ScreenQRCapture { key, _ -> onRead(key) }
        Navigator.to(screen)
        AppHost.idle(300)
        return screen
    }

    @Test
    fun framesAreDecodedAtMostOncePerSecond() {
        var read: String? = null
        openScanner { read = it }

        QrHost.showCamera(null)
        // The QR frame arrives right after the blank one, inside the same second, so it is not
        // decoded.
        QrHost.showCamera(inviteKey)
        AppHost.idle(1500)
        assertNull(read)

        // More than a second has passed, so this frame is decoded.
        QrHost.showCamera(inviteKey)
        AppHost.idle(1500) { read != null }
        assertEquals(inviteKey, read)
    }

    @Test
    fun theCameraIsGivenUpWhileTheScannersSurfaceIsGoneAndTakenAgainAfter() {
        var read: String? = null
        val screen = openScanner { read = it }
        val holder = shadowOf(screen.findViewById<SurfaceView>(R.id.vSurface)).fakeSurfaceHolder
        holder.callbacks.forEach { it.surfaceCreated(holder) }
        val camera = QrHost.camera(screen)!!
        // Destroying the surface must release the camera taken in surfaceCreated.
        holder.callbacks.forEach { it.surfaceDestroyed(holder) }
        assertTrue(shadowOf(camera).isReleased)

        // showCamera finds no camera and runs surfaceCreated again, so a new camera is taken and
        // the QR is read through it.
        QrHost.showCamera(inviteKey)
        AppHost.idle(1500) { read != null }
        assertEquals(inviteKey, read)
    }
}
