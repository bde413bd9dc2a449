/*
 * Runs the SMS-code step of phone login. make stores the phone and its code entry in companion
 * state, then either opens this screen or, when the entry disallows code confirmation, sends a
 * code-less confirmation at once. The screen takes the code from the field or from EventSmsReader
 * events. Every path goes through confirmEnter, which waits for a Google push token when one is
 * missing, and then confirmEnterNow, which sends the request and opens the main screen on success
 * or offers a retry dialog that relaxes one strict flag. requestedConfirm is shared by all
 * instances and blocks a second request while one is pending.
 */
package ru.brinetia.ktotam.screens.auth

import android.text.InputType
import android.widget.Button
import android.widget.TextView
import com.sup.dev.android.libs.screens.Screen
import com.sup.dev.android.libs.screens.navigator.Navigator
import com.sup.dev.android.tools.ToolsApi
import com.sup.dev.android.tools.ToolsResources
import com.sup.dev.android.tools.ToolsView
import com.sup.dev.android.views.settings.SettingsField
import com.sup.dev.android.views.splash.SplashAlert
import com.sup.dev.android.views.splash.SplashProgressTransparent
import com.sup.dev.java.libs.eventBus.EventBus
import com.sup.dev.java.libs.eventBus.EventBusSubscriber
import com.sup.dev.java.tools.ToolsThreads
import ru.brinetia.ktotam.R
import ru.brinetia.ktotam.app.App
import ru.brinetia.ktotam.app.ForkJPush
import ru.brinetia.ktotam.controllers.ControllerSmsReader
import ru.brinetia.ktotam.controllers.ControllerUser
import ru.brinetia.ktotam.controllers.api.ControllerApi
import ru.brinetia.ktotam.controllers.api._root.ApiExceptionKtoTam
import ru.brinetia.ktotam.controllers.api.users.RUsersConfirmEnter
import ru.brinetia.ktotam.controllers.api.users.RUsersConfirmEnter_NoCode
import ru.brinetia.ktotam.controllers.api.users.RUsersLogin
import ru.brinetia.ktotam.controllers.phone_codes.MPhoneCode
import ru.brinetia.ktotam.controllers.push.ControllerPushGoogle
import ru.brinetia.ktotam.model.entities.MUser
import ru.brinetia.ktotam.model.events.EventSmsReader
import ru.brinetia.ktotam.screens.device_list.ScreenDeviceList
import ru.brinetia.ktotam.screens.widgets.ScreenWidgets

/**
 * The constructor is private, so screens come only from make, which first fills numberPhone and
 * codePhone for applySmsCode to read.
 */
class ScreenSmsInput private constructor(
    val phone: String,
    val phoneCode: MPhoneCode
) : Screen(R.layout.screen_sms_input) {
    /**
     * Subscribes during construction, before the views are looked up. Each SMS read event fills
     * the field and submits it. onDestroy releases the subscription.
     */
    private val eventBus:  EventBusSubscriber = EventBus.subscribe(EventSmsReader::class) {  applySmsCode(it.smsCode) }
    val vField:    SettingsField      = findViewById(R.id.vField)
    val vEnter:    Button             = findViewById(R.id.vEnter)
    val vSendSms:  TextView           = findViewById(R.id.vSendSms)
    /**
     * Assigned in init before the first timerSendSms call. Each countdown resets the link to this
     * color.
     */
    val defColor:  Int

    companion object {
        var numberPhone:       String     = ""
        var codePhone:         MPhoneCode? = null
        /**
         * Lives in the companion, so it spans screen instances. It is true from just before a
         * request is sent until that request's response or error handler runs.
         */
        var requestedConfirm: Boolean    = false

        fun make(phone: String, phoneCode: MPhoneCode) {
            numberPhone = phone
            codePhone   = phoneCode
            // Without code confirmation the screen is skipped, and an empty code is sent with both
            // strict flags on.
            if (phoneCode.isConfirmAllowed) {
                Navigator.to(ScreenSmsInput(phone, phoneCode))
            }
            else {
                confirmEnter(phoneCode, "", phone, true, true)
            }
        }

         /**
          * Shows the progress dialog first, so it is visible during any token wait.
          * confirmEnterNow hides or reuses it.
          */
         fun confirmEnter(phoneCode: MPhoneCode, smsCode: String, phone: String, strictAlreadyActivated: Boolean, strictSingleDevice: Boolean) {
            val dialog = ToolsView.showProgressDialog()
            val tokenJPush:  String = ForkJPush.tokenNow ?: ""
            val tokenGoogle: String = ControllerPushGoogle.tokenNow ?: ""
            when {
                // This branch and the next behave the same, so only the Google token decides. A
                // JPush token alone still leads to the polling branch.
                tokenJPush.isNotEmpty() && tokenGoogle.isNotEmpty() -> confirmEnterNow(dialog, phoneCode, smsCode, phone, strictAlreadyActivated, strictSingleDevice)
                tokenGoogle.isNotEmpty()                             -> confirmEnterNow(dialog, phoneCode, smsCode, phone, strictAlreadyActivated, strictSingleDevice)
                // No push token yet: poll for it, then confirm once the timer ends
                else                                                      -> ToolsThreads.timerMain(500, 10000L, {
                    val jPushToken = ForkJPush.tokenNow ?: ""
                    val googleToken = ControllerPushGoogle.tokenNow ?: ""
                    // Any tick that sees a Google token stops polling, which already covers the
                    // combined check below. The final callback sends the request either way, with
                    // whatever tokens exist by then.
                    if (googleToken.isNotEmpty()) {
                        it.unsubscribe()
                    }
                    if (jPushToken.isNotEmpty() && googleToken.isNotEmpty()) {
                        it.unsubscribe()
                    }
                }, {
                    confirmEnterNow(dialog, phoneCode, smsCode, phone, strictAlreadyActivated, strictSingleDevice)
                })
            }
        }

        fun confirmEnterNow(dialog: SplashProgressTransparent,
                                    phoneCode: MPhoneCode,
                                    smsCode: String,
                                    phone: String,
                                    strictAlreadyActivated: Boolean,
                                    strictSingleDevice: Boolean) {
            // Drops a second confirmation, such as an SMS auto-fill racing a button tap, while one
            // is in flight. It only closes that caller's dialog.
            if (this.requestedConfirm) {
                dialog.hide()
                return
            }

            // Picks the same request kind that make used to decide whether the screen is shown.
            val request = if (phoneCode.isConfirmAllowed) {
                RUsersConfirmEnter(smsCode, phone, ControllerPushGoogle.tokenNow, ForkJPush.tokenNow, strictAlreadyActivated, strictSingleDevice)
            }
            else {
                RUsersConfirmEnter_NoCode(phone, ControllerPushGoogle.tokenNow, ForkJPush.tokenNow, strictAlreadyActivated, strictSingleDevice)
            }
            // Set before sending, so any call arriving before a reply is turned away.
            this.requestedConfirm = true
            request.onResponse {
                if (it is RUsersConfirmEnter.Response) ControllerUser.setSession(it.mUser)
                if (it is RUsersConfirmEnter_NoCode.Response) ControllerUser.setSession(it.mUser)
                // Replaces the navigation stack with the main screen, chosen by App.WIDGETS_MODE.
                Navigator.set(if (App.WIDGETS_MODE) ScreenWidgets() else ScreenDeviceList())
                this.requestedConfirm = false
            }.onError {
                // For this error code the user confirms and the request is retried with
                // strictAlreadyActivated off. strictSingleDevice keeps its value.
                if (it is ApiExceptionKtoTam && it.errorcode == "AppartmentBindResident") {
                    showApartmentBindDialog(phoneCode, smsCode, phone, strictSingleDevice)
                }
                else if (it is ApiExceptionKtoTam) {
                    if (it.errorcode == "ThereAreActivitySessionsForThisUser") {
                        // errordata is parsed as the user who holds the other active session, and
                        // its name goes into the prompt.
                        showSingleDeviceDialog(phoneCode, smsCode, phone, MUser.fromJson(it.errordata), strictAlreadyActivated)
                    }
                    else {
                        ControllerApi.showError(it)
                    }
                }
                else {
                    ControllerApi.showError(it)
                }
                // Cleared after any dialog is shown. A dialog retry happens only on a later tap,
                // when this guard is open again.
                this.requestedConfirm = false
            }
            ToolsApi.sendProgressDialog(dialog, request)
        }

        fun showApartmentBindDialog(phoneCode: MPhoneCode, confirmCode: String, phone: String, strictSingleDevice: Boolean) {
            SplashAlert().setText(R.string.app_error_apartment_bind_resident_exception)
                .setOnEnter(R.string.app_ok) { this.confirmEnter(phoneCode, confirmCode, phone, false, strictSingleDevice) }
                .asDialogShow()
        }

        fun showSingleDeviceDialog(phoneCode: MPhoneCode, confirmCode: String, phone: String, userEntity: MUser, strictAlreadyActivated: Boolean) {
            // A blank full name leads to the generic message. For example, a name "Anna" is
            // inserted into app_message_single_device.
            val userName = userEntity.fullName.notEmpty ?: ""
            val message = when (userName.isEmpty()) {
                true -> ToolsResources.s(R.string.app_message_single_device_no_name)
                false -> ToolsResources.s(R.string.app_message_single_device, userName)
            }
            // "No" returns to ScreenAuth. "Yes" retries with strictSingleDevice off and keeps
            // strictAlreadyActivated as it was.
            SplashAlert().setText(message)
                .setOnCancel(R.string.app_no){ Navigator.set(ScreenAuth()) }
                .setOnEnter(R.string.app_yes){ this.confirmEnter(phoneCode, confirmCode, phone, strictAlreadyActivated, false) }
                .asDialogShow()
        }
    }

    init {
        // Disables navigation on this screen.
        disableNavigation()

        ControllerSmsReader.startSmsReader()

        setTitle(R.string.auth_login_form_login_by_tel_number)

        // The login button is enabled only while the field holds non-blank text.
        vField.addOnTextChanged { updateEnabled() }

        // Together with the numeric input type below, this caps the code at six digits.
        vField.setMaxTextLength(6)

        vEnter.setOnClickListener {
            // A field in error state blocks submission even when the button is enabled.
            if (vField.isError) return@setOnClickListener
            confirmEnter(phoneCode, vField.text, phone, true, true)
        }

        vField.setInputType(InputType.TYPE_CLASS_NUMBER)
        vField.setHint(R.string.auth_sms_code)
        vEnter.setText(R.string.auth_login)

        // Must run before timerSendSms, which reads defColor. If the order were swapped, the link
        // would be colored with 0.
        defColor = vSendSms.currentTextColor

        timerSendSms()
        vSendSms.setOnClickListener {
            // Asks the server for a new code with a progress dialog, then restarts the SMS reader
            // and the countdown.
            ToolsApi.sendProgressDialog(RUsersLogin(phone))
            ControllerSmsReader.startSmsReader()
            timerSendSms()
        }

        updateEnabled()
    }

    fun applySmsCode(code: String) {
        vField.setHint("")
        vField.text = code
        // Reads the phone data from the companion, which make set before this screen was built.
        // codePhone!! relies on that order.
        confirmEnter(codePhone!!, vField.text, numberPhone, true, true)
    }

    /**
     * Pairs with startSmsReader in init and on each resend, and with the SMS reader subscription.
     */
    override fun onDestroy() {
        ControllerSmsReader.stopSmsReader()
        eventBus.unsubscribe()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        ToolsThreads.main(100) { vField.showKeyboard() }
    }

    fun updateEnabled() {
        // For example, "  " disables the button and "12" enables it.
        vEnter.isEnabled = vField.text.trim().isNotEmpty()
    }

    fun timerSendSms() {
        val timeStart = System.currentTimeMillis()
        vSendSms.isClickable = false
        vSendSms.setTextColor(defColor)
        // Shows the full 60 before the first tick runs.
        vSendSms.text = String.format(ToolsResources.s(R.string.auth_try_to_get_sms_code_again), 60)
        ToolsThreads.timerMain(20) {
            val timePassed = System.currentTimeMillis() - timeStart
            // For example, with 15400 elapsed the text shows 60 - 15 = 45. Past 60000 the link
            // becomes clickable, takes the secondary color and the timer stops. A new timer starts
            // only after a click, so two countdowns never overlap.
            if (timePassed > 60 * 1000) {
                vSendSms.isClickable = true
                vSendSms.text = "Отправить код повторно"
                vSendSms.setTextColor(ToolsResources.getSecondaryColor(context))
                it.unsubscribe()
            }
            else {
                // Repeated on every tick because setOnClickListener, called right after the first
                // timerSendSms, makes the view clickable again.
                vSendSms.isClickable = false
                vSendSms.text = String.format(
                    ToolsResources.s(R.string.auth_try_to_get_sms_code_again),
                    60 - (timePassed / 1000)
                )
            }
        }
    }
}
