/*
 * Builds the startup screen, which asks the server whether the stored session is still logged in
 * and picks the next screen from the answer. A confirmed login stores the returned user and opens
 * the widgets or device list screen, depending on App.WIDGETS_MODE. A failed request still lets a
 * user with a stored userId continue to that screen, and only otherwise opens auth and shows the
 * error. On either path an RFID key created in the last hour also opens ScreenRfid after the main
 * screen.
 */
package ru.brinetia.ktotam.screens.auth

import com.sup.dev.android.libs.screens.Screen
import com.sup.dev.android.libs.screens.navigator.Navigator
import com.sup.dev.android.tools.ToolsApi
import com.sup.dev.android.tools.ToolsResources

import ru.brinetia.ktotam.R
import ru.brinetia.ktotam.app.App
import ru.brinetia.ktotam.controllers.ControllerUser
import ru.brinetia.ktotam.controllers.api.ControllerApi
import ru.brinetia.ktotam.controllers.api.users.RUsersIsLogin
import ru.brinetia.ktotam.controllers.push.ControllerPush
import ru.brinetia.ktotam.screens.device_list.ScreenDeviceList
import ru.brinetia.ktotam.screens.rfid.ScreenRfid
import ru.brinetia.ktotam.screens.widgets.ScreenWidgets

class ScreenStart : Screen(R.layout.screen_start){

    init {
        setStatusBarColor(ToolsResources.getColorAttr(R.attr.colorContentScreen))
        // Navigation and back stack are turned off so this screen can't be left before the login
        // check decides where to go.
        disableNavigation()
        setBackStackAllowed(false)

        ControllerPush.updatePushServerTime {}

        ToolsApi.sendProgressDialog(RUsersIsLogin()
                .onResponse {
                    // Both checks are needed: isLogin alone doesn't prove a user object came back,
                    // and setSession needs one.
                    if (it.isLogin && it.user != null) {
                        ControllerUser.setSession(it.user!!)
                        Navigator.set(if(App.WIDGETS_MODE) ScreenWidgets() else ScreenDeviceList())

                        // 60*60*1000 is one hour in milliseconds, so a key created 30 minutes ago
                        // passes and one created 2 hours ago does not.
                        if(ControllerUser.rfidKeyCreateTime > System.currentTimeMillis() - 60*60*1000)
                            Navigator.to(ScreenRfid(ControllerUser.rfidKey))

                    } else {
                        Navigator.set(ScreenAuth())
                    }
                }
                .onError {
                    // A stored userId lets a known user get past a failed check; only unknown
                    // users see the error.
                    if(ControllerUser.userId != null) {
                        Navigator.set(if (App.WIDGETS_MODE) ScreenWidgets() else ScreenDeviceList())
                    }
                    else{
                        Navigator.set(ScreenAuth())
                        ControllerApi.showError(it)
                    }

                    if(ControllerUser.rfidKeyCreateTime > System.currentTimeMillis() - 60*60*1000)
                        Navigator.to(ScreenRfid(ControllerUser.rfidKey))

                })

    }

}
