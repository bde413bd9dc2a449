/*
 * Ends the user's session by plain logout or by account deletion, then returns to ScreenAuth.
 * makeLogout and makeDeleteUser set the deleteAccount flag and guard against repeats. If there is
 * a live activity, they construct a ScreenLogout whose init sends the matching request; otherwise
 * they send the request directly. Both request builders reset the requested guard, clear cookies
 * and the local session on success and on failure alike, and navigate to ScreenAuth.
 */
package ru.brinetia.ktotam.screens.auth

import com.sup.dev.android.app.SupAndroid
import com.sup.dev.android.libs.screens.Screen
import com.sup.dev.android.libs.screens.navigator.Navigator
import com.sup.dev.android.tools.ToolsApi
import com.sup.dev.android.tools.ToolsResources
import com.sup.dev.java.libs.api.ApiRequest
import com.sup.dev.android.libs.http.ToolsHttpCookieAndroid
import com.sup.dev.android.tools.ToolsToast
import com.sup.dev.java.libs.debug.Debug
import ru.brinetia.ktotam.R
import ru.brinetia.ktotam.app.ForkJPush
import ru.brinetia.ktotam.controllers.ControllerUser
import ru.brinetia.ktotam.controllers.api.ControllerApi
import ru.brinetia.ktotam.controllers.api.users.RDeleteAccount
import ru.brinetia.ktotam.controllers.api.users.RUsersLogout
import ru.brinetia.ktotam.controllers.push.ControllerPushGoogle

class ScreenLogout private constructor(val showSessionDialog: Boolean = false) : Screen(R.layout.screen_logout) {

    companion object {
        /**
         * Blocks a second logout or deletion while one is pending; only the onComplete and onError
         * callbacks clear it.
         */
        private var requested = false
        /**
         * The ScreenLogout init reads this to choose between the logout and delete requests, so it
         * must be set before the screen is constructed.
         */
        var deleteAccount = false

        fun makeLogout(showSessionDialog: Boolean) {
            deleteAccount = false
            if (requested) return
            // Skips the request when the user is already being logged out or is already at the
            // auth screen.
            if (Navigator.getCurrent() is ScreenLogout || Navigator.getCurrent() is ScreenAuth) return
            else requested = true

            // Without a usable activity no screen can be shown, so the request is sent directly
            // through the progress-dialog helper; otherwise the new ScreenLogout's init sends it.
            if (SupAndroid.activity == null || SupAndroid.activityIsDestroy) ToolsApi.sendProgressDialog(instanceRequest(showSessionDialog))
            else Navigator.set(ScreenLogout(showSessionDialog))
        }

        fun makeDeleteUser(showSessionDialog: Boolean) {
            deleteAccount = true
            if (requested) return
            if (Navigator.getCurrent() is ScreenLogout || Navigator.getCurrent() is ScreenAuth) return
            else requested = true

            if (SupAndroid.activity == null || SupAndroid.activityIsDestroy) ToolsApi.sendProgressDialog(instanceRequestDelete(showSessionDialog))
            else Navigator.set(ScreenLogout(showSessionDialog))
        }

        fun instanceRequestDelete(showSessionDialog: Boolean): ApiRequest {
            return RDeleteAccount()
                    .onComplete {
                        // Cleanup is the same in onComplete and onError, so the local session is
                        // dropped whether or not the server accepted the deletion.
                        requested = false
                        ToolsHttpCookieAndroid.clear()
                        ControllerUser.clearSession()
                        try {
                            ToolsToast.show(R.string.settings_delete_account_final)
                            Navigator.set(ScreenAuth(showSessionDialog))
                        } catch (e: Exception) {
                            Debug.err(e)
                        }
                    }
                    .onError {
                        requested = false
                        ToolsHttpCookieAndroid.clear()
                        ControllerUser.clearSession()
                        // A navigation failure is only logged, so ControllerApi.showError below
                        // still reports the request error.
                        try {
                            Navigator.set(ScreenAuth(showSessionDialog))
                        } catch (e: Exception) {
                            Debug.err(e)
                        }
                        ControllerApi.showError(it)
                    }
        }

        fun instanceRequest(showSessionDialog: Boolean): ApiRequest {
            return RUsersLogout(ControllerPushGoogle.tokenNow, ForkJPush.tokenNow)
                    .onComplete {
                        requested = false
                        ToolsHttpCookieAndroid.clear()
                        ControllerUser.clearSession()
                        try {
                            Navigator.set(ScreenAuth(showSessionDialog))
                        } catch (e: Exception) {
                            Debug.err(e)
                        }
                    }
                    .onError {
                        requested = false
                        ToolsHttpCookieAndroid.clear()
                        ControllerUser.clearSession()
                        try {
                            Navigator.set(ScreenAuth(showSessionDialog))
                        } catch (e: Exception) {
                            Debug.err(e)
                        }
                        ControllerApi.showError(it)
                    }
        }
    }

    init {
        setStatusBarColor(ToolsResources.getColorAttr(R.attr.colorContentScreen))
        disableNavigation()
        setBackStackAllowed(false)
        // Picks the request from the flag that makeLogout or makeDeleteUser set just before
        // construction.
        when (deleteAccount) {
            false -> ToolsApi.sendProgressDialog(instanceRequest(showSessionDialog))
            true -> ToolsApi.sendProgressDialog(instanceRequestDelete(showSessionDialog))
        }
    }
}
