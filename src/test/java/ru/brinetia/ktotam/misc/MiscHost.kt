package ru.brinetia.ktotam.misc

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.sup.dev.android.libs.screens.navigator.Navigator
import com.sup.dev.android.tools.ToolsStorage
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import ru.brinetia.ktotam.AppHost
import ru.brinetia.ktotam.app.AppActivity
import ru.brinetia.ktotam.app.Constants
import ru.brinetia.ktotam.app.ForkJPush
import ru.brinetia.ktotam.controllers.api.users.RUsersConfirmEnter
import ru.brinetia.ktotam.controllers.api.users.RUsersLogin
import ru.brinetia.ktotam.controllers.push.ControllerPushGoogle
import ru.brinetia.ktotam.model.entities.MUser
import ru.brinetia.ktotam.screens.device_list.ScreenDeviceList
import ru.brinetia.ktotam.screens.splash.ScreenPrivatePolicy
import java.net.URL
import java.net.URLEncoder

/** Test-only helpers of the misc group: a resident signed in before the app starts, taps on what is shown. */
object MiscHost {

    /** Owner of apartment 10 (devices "Entrance 1", "Yard gate"), has an RFID key. */
    const val OWNER = "+79161234567"
    /** Tenant of apartment 10, not allowed to add RFID keys from the phone. */
    const val TENANT = "+79167654321"

    fun s(res: Int): String = RuntimeEnvironment.getApplication().getString(res)

    /** Signs in with the code the stand-in sent, so the next start restores the session (J2). */
    fun signIn(phone: String = OWNER) {
        var user: MUser? = null
        RUsersLogin(phone).onResponse {
            val code = JSONObject(URL(Constants.SERVER + "/_stub/sms?phone=" + URLEncoder.encode(phone, "UTF-8")).readText()).getString("code")
            RUsersConfirmEnter(code, phone, ControllerPushGoogle.tokenNow, ForkJPush.tokenNow, true, true).onResponse { user = it.mUser }.send()
        }.send()
        AppHost.idle(8000) { user != null }
        ToolsStorage.put(ScreenPrivatePolicy.KEY_PRIVACY_SHOW, true)
    }

    /** Signs in, starts the app on the device list and opens the menu's item [item] (an id of screen_menu). */
    fun startOnMenu(item: Int, phone: String = OWNER): AppActivity {
        signIn(phone)
        val activity = AppHost.startApp()
        AppHost.idle(8000) { Navigator.getCurrent() is ScreenDeviceList }
        tap(activity.window.decorView, "•••")
        activity.findViewById<View>(item).performClick()
        AppHost.idle(500)
        return activity
    }

    fun find(root: View, test: (View) -> Boolean): View? {
        if (test(root)) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), test)?.let { return it }
        return null
    }

    fun texts(root: View): List<String> = ArrayList<String>().also { out ->
        find(root) { if (it is TextView && it.isShown && it.text.isNotBlank()) out.add(it.text.toString()); false }
    }

    /** Taps the shown text: the view holding it that listens for clicks. */
    fun tap(root: View, text: String) {
        var v: View? = find(root) { it is TextView && it.isShown && it.text.toString() == text }
                ?: throw AssertionError("\"$text\" is not shown: " + texts(root))
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        v!!.performClick()
        AppHost.idle(300)
    }

    /** The content of the dialog shown last. */
    fun dialog(): View = ShadowDialog.getLatestDialog()!!.window!!.decorView
}
