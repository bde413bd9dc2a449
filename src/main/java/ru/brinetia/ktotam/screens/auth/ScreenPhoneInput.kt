/*
 * Phone login form: XPhone manages the number field and country code, and the enter button is
 * enabled only while XPhone reports a correct number. A successful login request hands the phone
 * and country code to ScreenSmsInput.
 */
package ru.brinetia.ktotam.screens.auth

import android.widget.Button
import com.sup.dev.android.libs.screens.Screen
import com.sup.dev.android.tools.ToolsApi
import com.sup.dev.android.tools.ToolsResources
import com.sup.dev.android.tools.ToolsView
import com.sup.dev.java.tools.ToolsThreads
import ru.brinetia.ktotam.R
import ru.brinetia.ktotam.controllers.api.ControllerApi
import ru.brinetia.ktotam.controllers.api.users.RUsersLogin
import ru.brinetia.ktotam.controllers.phone_codes.XPhone

class ScreenPhoneInput: Screen(R.layout.screen_phone_input_view) {

    val vEnter = findViewById<Button>(R.id.vEnter)
    /**
     * The callback given to XPhone re-runs updateEnabled. vEnter is declared first, so it is
     * already set if the callback runs during construction.
     */
    val xPhone = XPhone(findViewById(R.id.vField), findViewById(R.id.vCodeTouch), findViewById(R.id.vCodeText)) {
        updateEnabled()
    }

    init {
        setStatusBarColor(ToolsResources.getColorAttr(R.attr.colorPrimary))
        disableNavigation()
        setTitle(R.string.auth_login_form_login_by_tel_number)
        vEnter.setOnClickListener { onEnter(xPhone.getPhone()) }
        updateEnabled()
    }

    override fun onResume() {
        super.onResume()
        // The keyboard opens for the phone field 100 ms after resume, posted on the main thread.
        ToolsThreads.main(100) { ToolsView.showKeyboard(xPhone.vField) }
    }

    fun updateEnabled(){
        vEnter.isEnabled = xPhone.isCorrect()
    }

    fun onEnter(phone: String){
        ToolsApi.sendProgressDialog(RUsersLogin(phone)
                .onComplete { ScreenSmsInput.make(phone, xPhone.countryCode) }
                .onError { ControllerApi.showError(it) }
        )
    }

}
