/*
 * Builds the app's menu screen and wires four views to their actions: opening the settings screen,
 * opening the RFID screen, sending a bug report and showing the about dialog. The bug report runs
 * only after write permission is granted, and a progress dialog stays up while it is sent.
 * Creating the screen also installs a process-wide image loader for id-based images.
 */
package ru.brinetia.ktotam.screens.menu

import android.view.View
import com.sup.dev.android.libs.image_loader.ImageLoaderId
import com.sup.dev.android.libs.screens.Screen
import com.sup.dev.android.libs.screens.navigator.Navigator
import com.sup.dev.android.tools.ToolsCash
import com.sup.dev.android.tools.ToolsPermission
import com.sup.dev.android.tools.ToolsToast
import com.sup.dev.android.tools.ToolsView
import com.sup.dev.android.views.settings.Settings
import ru.brinetia.ktotam.R
import ru.brinetia.ktotam.controllers.ControllerBugReport
import ru.brinetia.ktotam.controllers.ControllerRfid
import ru.brinetia.ktotam.screens.about.DialogAbout
import ru.brinetia.ktotam.screens.app_settings.ScreenSettings

class ScreenMenu : Screen(R.layout.screen_menu) {

    private val vSettings = findViewById<View>(R.id.vSettings)
    private val vRfid = findViewById<View>(R.id.vRfid)
    private val vError = findViewById<Settings>(R.id.vError)
    private val vAbout = findViewById<View>(R.id.vAbout)

    init {

        setHasToolbarBackIcon(false)

        vSettings.setOnClickListener {
            // If settings is already the current screen, the tap does nothing; otherwise any older
            // settings screens are removed first, so the stack holds at most one.
            if(Navigator.getCurrent() !is ScreenSettings) {
                Navigator.removeAll(ScreenSettings::class)
                Navigator.to(ScreenSettings())
            }
        }

        vRfid.setOnClickListener { ControllerRfid.openScreen() }
        vError.setOnClickListener { onErrorClicked() }
        vAbout.setOnClickListener { DialogAbout().asDialogShow() }

        // Images loaded by id always come from the cached user photo
        ImageLoaderId.setLoader { userId -> ToolsCash.get("user_photo") }

    }


    private fun onErrorClicked() {
        // The first lambda runs once write permission is granted; the second shows a toast when it
        // is refused.
        ToolsPermission.requestWritePermission({
            val pd = ToolsView.showProgressDialog()
            // The progress dialog is hidden only from the callback passed to sendReport.
            ControllerBugReport.sendReport { pd.hide() }
        }) { ToolsToast.show(R.string.app_error_permission_files) }
    }

}
