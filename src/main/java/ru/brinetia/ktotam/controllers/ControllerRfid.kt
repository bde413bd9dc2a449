/*
 * Opens the RFID screen by requesting a temporary key under a progress dialog. A missing key, or
 * the error code ResidentHasRegisteredKeys, leads to a confirmation dialog instead. The dialog's
 * enter action repeats the request with false and opens the screen with whatever key comes back.
 */
package ru.brinetia.ktotam.controllers

import com.sup.dev.android.libs.screens.navigator.Navigator
import com.sup.dev.android.tools.ToolsApi
import com.sup.dev.android.tools.ToolsResources
import com.sup.dev.android.views.splash.SplashAlert
import ru.brinetia.ktotam.R
import ru.brinetia.ktotam.controllers.api.ControllerApi
import ru.brinetia.ktotam.controllers.api._root.ApiExceptionKtoTam
import ru.brinetia.ktotam.controllers.api.access.RAccessGenerateRfidTemporaryKey
import ru.brinetia.ktotam.screens.rfid.ScreenRfid

object ControllerRfid {


    fun openScreen() {
        ToolsApi.sendProgressDialog(
                RAccessGenerateRfidTemporaryKey(true)
                        .onResponse {
                            // A successful response can still carry no key, and that case is
                            // handled like the registered-keys error.
                            if(it.key!=null) Navigator.to(ScreenRfid(it.key))
                            else showRFIDDialog()
                        }
                        .onError {
                            // Only this error code leads to the replace dialog; every other
                            // failure goes to the shared error display.
                            if (it is ApiExceptionKtoTam && it.errorcode == "ResidentHasRegisteredKeys") showRFIDDialog()
                            else ControllerApi.showError(it)
                        })
    }

    fun showRFIDDialog() {
        SplashAlert()
                .setText(ToolsResources.s(R.string.rfid_dialog_confirm, ControllerUser.userFullName))
                .setOnCancel(R.string.app_cancel)
                .setOnEnter(R.string.app_replace) { menuRFIDDialogYesClicked() }
                .asDialogShow()
    }

    /**
     * Unlike openScreen, this does not check the response key for null before opening the screen.
     */
    fun menuRFIDDialogYesClicked() {
        ToolsApi.sendProgressDialog(
                RAccessGenerateRfidTemporaryKey(false)
                        .onResponse { Navigator.to(ScreenRfid(it.key)) }
                        .onError { ControllerApi.showError(it) })
    }

}
