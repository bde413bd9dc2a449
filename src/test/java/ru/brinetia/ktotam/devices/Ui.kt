package ru.brinetia.ktotam.devices

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.sup.dev.android.libs.screens.navigator.Navigator
import com.sup.dev.android.tools.ToolsStorage
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import ru.brinetia.ktotam.AppHost
import ru.brinetia.ktotam.app.AppActivity
import ru.brinetia.ktotam.controllers.api.users.RUsersConfirmEnter
import ru.brinetia.ktotam.controllers.api.users.RUsersLogin
import ru.brinetia.ktotam.screens.device_list.ScreenDeviceList
import ru.brinetia.ktotam.screens.splash.ScreenPrivatePolicy
import stubs.server.Main

/** Test-only steps of this group: a resident logged in as the app does it, and a user's taps on what the screen shows. */
object Ui {

    /** The policy accepted, the SMS code confirmed through the app's own requests, then the app's start (is_login). */
    fun login(phone: String): AppActivity {
        ToolsStorage.put(ScreenPrivatePolicy.KEY_PRIVACY_SHOW, true)
        var sent = false
        RUsersLogin(phone).onComplete { sent = true }.send()
        AppHost.idle(20000) { sent }
        val code = Main.log().last { it.startsWith("SMS to $phone: ") }.substring("SMS to $phone: ".length, "SMS to $phone: ".length + 6)
        var entered = false
        RUsersConfirmEnter(code, phone, null, null, true, true).onComplete { entered = true }.send()
        AppHost.idle(20000) { entered }
        val activity = AppHost.startApp()
        AppHost.idle(20000) { Navigator.getCurrent() is ScreenDeviceList }
        return activity
    }

    fun s(res: Int, vararg args: Any): String = RuntimeEnvironment.getApplication().getString(res, *args)

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /** The open dialogs (newest first), then the activity's window. */
    private fun roots(activity: AppActivity): List<View> =
            ShadowDialog.getShownDialogs().filter { it.isShowing }.reversed().map { it.window!!.decorView } + activity.window.decorView

    fun find(activity: AppActivity, text: String): View? {
        for (root in roots(activity)) find(root, text)?.let { return it }
        return null
    }

    private fun find(v: View, text: String): View? {
        if (!v.isShown) return null
        if (v is TextView && v.text.toString() == text) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), text)?.let { return it }
        return null
    }

    /** Taps the shown text (its nearest clickable parent) and lets the app answer. */
    fun tap(activity: AppActivity, text: String, until: () -> Boolean = { false }) {
        var v: View = find(activity, text) ?: throw AssertionError("'$text' not shown in ${AppHost.texts(activity)}")
        while (!v.isClickable) v = v.parent as View
        v.performClick()
        AppHost.idle(20000, until)
    }

    /** The view [id] of the list row that shows [text]. */
    fun inRow(activity: AppActivity, text: String, id: Int): View {
        var v: View = find(activity, text) ?: throw AssertionError("'$text' not shown in ${AppHost.texts(activity)}")
        while (v.findViewById<View>(id) == null) v = v.parent as View
        return v.findViewById(id)
    }

    fun shows(activity: AppActivity, text: String) = find(activity, text) != null
}
