/*
 * Entry screen for users without a session: it offers login by phone, registration or receiving an
 * invite, each button opening its own screen, and can greet the user with a session-ended alert.
 */
package ru.brinetia.ktotam.screens.auth

import android.widget.Button
import com.sup.dev.android.libs.screens.Screen
import com.sup.dev.android.libs.screens.navigator.Navigator
import com.sup.dev.android.tools.ToolsResources
import com.sup.dev.android.views.splash.SplashAlert
import ru.brinetia.ktotam.R
import ru.brinetia.ktotam.screens.receive_invite.ScreenReceiveInvite

/**
 * showSessionDialog is passed in by ScreenLogout's request handlers, which forward their own flag,
 * so the alert appears only after a logout that asked for it.
 */
class ScreenAuth(val showSessionDialog: Boolean = false) : Screen(R.layout.screen_auth) {

    val loginByPhoneBtn: Button = findViewById(R.id.login_by_phone_button)
    val registrationBtn: Button = findViewById(R.id.registration_button)
    val receiveInvite: Button = findViewById(R.id.receive_invite_button)

    init {
        disableNavigation()
        setStatusBarColor(ToolsResources.getColorAttr(R.attr.colorContentScreen))

        loginByPhoneBtn.setOnClickListener { Navigator.to(ScreenPhoneInput()) }
        registrationBtn.setOnClickListener { Navigator.to(ScreenRegistration()) }
        receiveInvite.setOnClickListener { Navigator.to(ScreenReceiveInvite()) }
    }

    override fun onFirstShow() {
        super.onFirstShow()

        // The alert is raised from onFirstShow rather than from init.
        if (showSessionDialog) {
            SplashAlert()
                .setText(R.string.app_message_session_killed)
                .setOnEnter(R.string.app_ok)
                .asDialogShow()
        }
    }

}
