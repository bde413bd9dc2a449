/*
 * Scans an invitation QR code and acts on the key it yields. Each time this screen resumes it
 * opens ScreenQRCapture, first asking for camera permission if the app lacks it. A signed-in
 * user's key is sent as an accept-invitation request under a progress dialog. On success the
 * navigator stack is replaced with the device list and an EventDeviceAdd is posted. Without a user
 * id, the key is handed to registration instead.
 */
package ru.brinetia.ktotam.screens.receive_invite

import android.Manifest
import com.sup.dev.android.libs.screens.Screen
import com.sup.dev.android.libs.screens.navigator.Navigator
import com.sup.dev.android.tools.ToolsApi
import com.sup.dev.android.tools.ToolsPermission
import com.sup.dev.android.tools.ToolsResources
import com.sup.dev.android.tools.ToolsToast
import com.sup.dev.android.tools.ToolsView
import com.sup.dev.java.libs.eventBus.EventBus
import ru.brinetia.ktotam.R
import ru.brinetia.ktotam.controllers.ControllerUser
import ru.brinetia.ktotam.controllers.api.ControllerApi
import ru.brinetia.ktotam.controllers.api.building.RBuildingAcceptInvitation
import ru.brinetia.ktotam.model.events.EventDeviceAdd
import ru.brinetia.ktotam.screens.auth.ScreenRegistration
import ru.brinetia.ktotam.screens.device_list.ScreenDeviceList
import ru.brinetia.ktotam.screens.qr.ScreenQRCapture

class ScreenReceiveInvite() : Screen(R.layout.screen_receive_invite) {

    init {
        setStatusBarColor(ToolsResources.getColorAttr(R.attr.colorContentScreen))
        disableNavigation()
        setBackStackAllowed(false)
    }

    /**
     * key is the value ScreenQRCapture reports, and screen is that capture screen, so each branch
     * can take it off the stack once the key is handled.
     */
    private fun onRecognized(key: String, screen: ScreenQRCapture) {
        if (ControllerUser.userId != null) {
            ToolsApi.sendProgressDialog(
                RBuildingAcceptInvitation(
                    key
                )
                    .onComplete {
                        Navigator.set(ScreenDeviceList())
                        EventBus.post(EventDeviceAdd())
                    }
                    .onError {
                        // When showError returns true, only the capture screen is removed, so this
                        // screen resumes and onResume opens a fresh capture screen for another
                        // scan; otherwise the stack is replaced with the device list.
                        if (!ControllerApi.showError(it))
                            Navigator.set(ScreenDeviceList())
                        else
                            Navigator.remove(screen)
                    }
            )
        } else {
            Navigator.to(ScreenRegistration(key))
            // The capture screen is removed so it is not left on the stack under the registration
            // screen.
            Navigator.remove(screen)
        }
    }

    override fun onResume() {
        super.onResume()
        if (ToolsPermission.hasPermission(Manifest.permission.CAMERA)) {
            // This runs in onResume, so each return to this screen opens a new capture screen.
            Navigator.to(ScreenQRCapture { key, screen -> onRecognized(key, screen) })
        } else {
            // The progress dialog stays up while the permission request is pending, and both
            // callbacks hide it.
            val transparent = ToolsView.showProgressDialog()
            ToolsPermission.requestCameraPermission(
                {
                    transparent.hide()
                    Navigator.to(ScreenQRCapture { key, screen -> onRecognized(key, screen) })
                },
                {
                    transparent.hide()
                    ToolsToast.show(R.string.app_error_permission_camera)
                    // A denied permission closes this screen after the toast.
                    Navigator.remove(this)
                })
        }
    }

}
