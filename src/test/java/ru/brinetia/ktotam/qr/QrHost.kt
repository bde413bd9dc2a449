package ru.brinetia.ktotam.qr

import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Color
import android.hardware.Camera
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.sup.dev.android.libs.screens.navigator.Navigator
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.brinetia.ktotam.AppHost
import ru.brinetia.ktotam.R
import ru.brinetia.ktotam.controllers.api.users.RUsersLogin
import ru.brinetia.ktotam.controllers.phone_codes.ControllerPhoneCodes
import ru.brinetia.ktotam.screens.auth.ScreenSmsInput
import ru.brinetia.ktotam.screens.device_list.ScreenDeviceList
import ru.brinetia.ktotam.screens.qr.ScreenQRCapture
import ru.brinetia.ktotam.screens.tenants.LoaderQR
import stubs.server.Main
import java.net.URL
import java.net.URLEncoder

/** The device's part for the QR and contacts jobs: the camera's frames, the permission answers, taps on texts. */
object QrHost {

    fun smsCode(server: Main, phone: String): String? =
            Regex("\"code\":\"(\\d+)\"").find(URL(server.url() + "/_stub/sms?phone=" + URLEncoder.encode(phone, "UTF-8")).readText())?.groupValues?.get(1)

    /** Logs the resident in as ScreenSmsInput does once the SMS code has come. */
    fun login(server: Main, phone: String) {
        RUsersLogin(phone).send()
        AppHost.idle(5000) { smsCode(server, phone) != null }
        ScreenSmsInput.confirmEnter(ControllerPhoneCodes.getCountryCode(phone), smsCode(server, phone)!!, phone, true, true)
        AppHost.idle(15000) { Navigator.getCurrent() is ScreenDeviceList }
    }

    /** The user answers the app's last permission request. */
    fun answerPermission(activity: Activity, granted: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission
        val app = shadowOf(RuntimeEnvironment.getApplication())
        if (granted) app.grantPermissions(*request.requestedPermissions) else app.denyPermissions(*request.requestedPermissions)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
        AppHost.idle(300)
    }

    /** The windows shown: the activity's and the open dialogs'. */
    private fun roots(activity: Activity) = listOf(activity.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }

    fun shown(activity: Activity): List<String> = roots(activity).flatMap { collect(it) }

    private fun collect(view: View): List<String> = if (!view.isShown) emptyList()
    else (if (view is TextView && view.text.isNotBlank()) listOf(view.text.toString()) else emptyList()) +
            (if (view is ViewGroup) (0 until view.childCount).flatMap { collect(view.getChildAt(it)) } else emptyList())

    /** Taps the shown view with this text (or the clickable view that holds it). */
    fun click(activity: Activity, text: String) {
        var view: View? = roots(activity).firstNotNullOfOrNull { find(it, text) } ?: throw AssertionError("'$text' not shown in " + shown(activity))
        while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
        view!!.performClick()
        AppHost.idle(300)
    }

    /** Taps the shown image that shows this drawable (a toolbar icon). */
    fun clickIcon(activity: Activity, drawable: Int) {
        fun icon(view: View): View? = if (!view.isShown) null
        else if (view is ImageView && view.drawable != null && shadowOf(view.drawable).createdFromResId == drawable) view
        else if (view is ViewGroup) (0 until view.childCount).firstNotNullOfOrNull { icon(view.getChildAt(it)) } else null
        icon(activity.window.decorView)!!.performClick()
        AppHost.idle(300)
    }

    private fun find(view: View, text: String): View? = if (!view.isShown) null
    else if (view is TextView && view.text.toString() == text) view
    else if (view is ViewGroup) (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) } else null

    fun camera(screen: ScreenQRCapture) = ScreenQRCapture::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(screen) as Camera?

    /** The camera shows the current ScreenQRCapture one preview frame: the QR of [text] made by LoaderQR, or a blank page. */
    fun showCamera(text: String?) {
        val screen = Navigator.getCurrent() as ScreenQRCapture
        if (camera(screen) == null) {
            val holder = shadowOf(screen.findViewById<SurfaceView>(R.id.vSurface)).fakeSurfaceHolder
            holder.callbacks.forEach { it.surfaceCreated(holder) }
        }
        val camera = camera(screen)!!
        val size = camera.parameters.previewSize
        shadowOf(camera).invokePreviewCallback(nv21(text, size.width, size.height))
    }

    /** An NV21 frame, white with the code's black modules in a centred square. */
    private fun nv21(text: String?, width: Int, height: Int): ByteArray {
        val data = ByteArray(width * height * 3 / 2) { (if (it < width * height) 235 else 128).toByte() }
        if (text == null) return data
        val side = minOf(width, height)
        val qr = LoaderQR(text, side, side).generate(text, side, side)!!
        val left = (width - side) / 2
        val top = (height - side) / 2
        for (y in 0 until side) for (x in 0 until side)
            if (qr.getPixel(x, y) == Color.BLACK) data[(top + y) * width + left + x] = 16
        return data
    }
}
