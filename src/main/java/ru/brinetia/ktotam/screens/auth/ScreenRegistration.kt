/*
 * Registration screen that collects a phone number, last, first and middle names, a password and
 * licence consent, then sends one of two registration requests. A non-null activationPassword
 * switches it to tenant mode, which hides the password, key info and licence views and uses
 * RUsersRegistrationTenant. Every input listener calls updateEnabled to recompute the submit
 * button. A click goes through onRegistrationButtonClicked, where checkError and showErrors act as
 * a stricter second gate before the request is sent and ScreenSmsInput.make runs on success.
 */
package ru.brinetia.ktotam.screens.auth

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.text.Spannable
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.PopupWindow
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.sup.dev.android.libs.screens.Screen
import com.sup.dev.android.tools.ToolsApi
import com.sup.dev.android.tools.ToolsIntent
import com.sup.dev.android.tools.ToolsResources
import com.sup.dev.android.tools.ToolsView
import com.sup.dev.android.views.settings.SettingsField
import com.sup.dev.android.views.support.watchers.TextWatcherChanged
import com.sup.dev.android.views.views.ViewEditText
import com.sup.dev.java.tools.ToolsText

import ru.brinetia.ktotam.R
import ru.brinetia.ktotam.controllers.api.ControllerApi
import ru.brinetia.ktotam.controllers.api.users.RUsersRegistration
import ru.brinetia.ktotam.controllers.api.users.RUsersRegistrationTenant
import ru.brinetia.ktotam.controllers.phone_codes.XPhone

class ScreenRegistration (
    val activationPassword: String? = null
): Screen(R.layout.screen_authorization_registration_view) {

    val vToolbar: Toolbar = findViewById(R.id.vToolbar)
    val vRegButton: Button = findViewById(R.id.vRegButton)
    val vKeyInfo: View = findViewById(R.id.vKeyInfo)
    val vLastname: SettingsField = findViewById(R.id.vLastname)
    val vFirstname: SettingsField = findViewById(R.id.vFirstname)
    val vPatronymic: SettingsField = findViewById(R.id.vPatronymic)
    val vPassword: SettingsField = findViewById(R.id.vPassword)
    val vLicenceContainer: View = findViewById(R.id.vLicenceContainer)
    val vLicenceCheck: CheckBox = findViewById(R.id.vLicenceCheck)
    val vLicenceText: TextView = findViewById(R.id.vLicenceText)
    val vPhoneHint: TextView = findViewById(R.id.vPhoneHint)
    /**
     * updateEnabled is handed to XPhone as its callback, so phone input can also refresh the
     * submit button.
     */
    val xPhone: XPhone = XPhone(findViewById(R.id.vPhone), findViewById(R.id.vCodeTouch), findViewById(R.id.vCodeText),{ updateEnabled() })

    override fun onResume() {
        super.onResume()
        ToolsView.showKeyboard(xPhone.vField)
    }

    init {

        disableNavigation()

        val s = ToolsResources.s(R.string.auth_registration_license_click)

        // This plain string must be set before the span is built, because the span offsets are
        // found by searching vLicenceText.text.
        vLicenceText.text = ToolsResources.s(R.string.auth_registration_license, s)
        vLicenceText.setOnClickListener { vLicenceCheck.isChecked = !vLicenceCheck.isChecked }

        val str = Spannable.Factory.getInstance().newSpannable(ToolsResources.s(R.string.auth_registration_license, s))
        val span: ClickableSpan = object : ClickableSpan(){
            override fun onClick(widget: View) {
                // A click on the link toggles the checkbox and also opens the privacy policy link
                // in a new task.
                vLicenceCheck.isChecked = !vLicenceCheck.isChecked
                val i = Intent(Intent.ACTION_VIEW, Uri.parse(ToolsText.castToWebLink(ToolsResources.s(R.string.about_privacy_policy_link))))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                ToolsIntent.startIntent(i) {}
            }
        }
        str.setSpan(span, vLicenceText.text.toString().indexOf(s), vLicenceText.text.toString().indexOf(s)+s.length , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        vLicenceText.text = str
        // LinkMovementMethod is what sends touches to the ClickableSpan; without it the link does
        // nothing.
        vLicenceText.movementMethod = LinkMovementMethod.getInstance()

        vLicenceCheck.setOnCheckedChangeListener { buttonView, isChecked ->  updateEnabled() }

        vKeyInfo.setOnClickListener {

            val window = PopupWindow()
            window.isOutsideTouchable = true
            window.isFocusable = true
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            val v = ToolsView.inflate(getContext(), R.layout.view_popup_activation_password_info)
            window.contentView = v

            // With UNSPECIFIED mode the 500_000 size is ignored, so the popup content reports its
            // natural size, which then sets the window size.
            v.measure(View.MeasureSpec.makeMeasureSpec(500_000, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(500_000, View.MeasureSpec.UNSPECIFIED))

            window.height = v.measuredHeight
            window.width = v.measuredWidth
            window.showAsDropDown(vToolbar, 450, -20)

        }

        // The phone field's error state is refreshed on every keystroke, not only on submit.
        xPhone.vField.addTextChangedListener(TextWatcherChanged{ updatePhoneFiled() })
        xPhone.vField.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            vPhoneHint.setTextColor(if(hasFocus) ToolsResources.getSecondaryColor(getContext()) else ToolsResources.getColor(R.color.grey_500))
            xPhone.vCodeTouch.setBackgroundColor(if(hasFocus) ToolsResources.getSecondaryColor(getContext()) else ToolsResources.getColor(R.color.grey_500))
        }

        // The checker returns an empty string for blank input and null otherwise. It also
        // refreshes the button.
        vFirstname.setErrorChecker {
            updateEnabled()
            if(it.isBlank()) "" else null
        }
        vLastname.setErrorChecker {
            updateEnabled()
            if(it.isBlank()) "" else null
        }
        vPassword.setErrorChecker {
            updateEnabled()
            if(it.isBlank()) "" else null
        }

        vLastname.addOnTextChanged {
            updateEnabled()
        }

        vFirstname.addOnTextChanged {
            updateEnabled()
        }

        vPassword.addOnTextChanged {
            updateEnabled()
        }


        // In tenant mode these views are hidden, and updateEnabled and checkError stop requiring
        // the password and licence.
        if (activationPassword != null) {
            vPassword.visibility = View.GONE;
            vKeyInfo.visibility = View.GONE;
            vLicenceContainer.visibility = View.GONE;
        }


        vRegButton.setOnClickListener {
            onRegistrationButtonClicked(
                    xPhone.getPhone(),
                    vLastname.text,
                    vFirstname.text,
                    vPatronymic.text,
                    vPassword.text
            )
        }

        // This initial call disables the button while the name fields are still empty.
        updateEnabled()
    }

    fun updatePhoneFiled() {
        (xPhone.vField as ViewEditText).setError(!xPhone.isCorrect())
    }

    private fun updateEnabled() {
        // Tenant mode means a non-null activation password. In that mode the licence checkbox and
        // the password field are not required.
        val isTenantAuth = activationPassword != null
        // This uses isNotEmpty without trimming, so a last name of "  " enables the button.
        // checkError trims, so clicking then shows errors instead of sending the request.
        vRegButton.isEnabled = xPhone.isCorrect()
                && vLastname.text.isNotEmpty()
                && vFirstname.text.isNotEmpty()
                && (isTenantAuth || vLicenceCheck.isChecked)
                && (isTenantAuth || vPassword.text.isNotEmpty())
    }

    private fun showErrors() {
        (xPhone.vField as ViewEditText).setError(!xPhone.isCorrect())
        vLastname.setError(vLastname.text.trim().isEmpty())
        vFirstname.setError(vFirstname.text.trim().isEmpty())
        vPassword.setError(vPassword.text.trim().isEmpty())
    }

    private fun checkError(): Boolean {
        // Returns true if any required input is invalid. The password and licence count only when
        // activationPassword is null.
        return !xPhone.isCorrect()
                || vLastname.text.trim().isEmpty()
                || vFirstname.text.trim().isEmpty()
                || (activationPassword == null && vPassword.text.trim().isEmpty())
                || (activationPassword == null && !vLicenceCheck.isChecked)
    }


    //
    //  Network
    //

    fun onRegistrationButtonClicked(phone: String, lastname: String, firstname: String, patronymic: String, activationPassword: String) {
        // The parameter activationPassword receives the password field text and shadows the
        // property. The tenant branch therefore reads this.activationPassword, and the other
        // branch sends the typed password.
        if (checkError()) {
            showErrors()
            return
        }
        // The button is disabled during the request to block repeat submits. Both onComplete and
        // onError enable it again.
        vRegButton.isEnabled = false
        if (this.activationPassword != null) {
            // In tenant mode the stored activation password is sent instead of the hidden password
            // field. On success the SMS input step is opened with the phone and the country code
            // from XPhone.
            ToolsApi.sendProgressDialog(RUsersRegistrationTenant(phone, lastname, firstname, patronymic, this.activationPassword)
                    .onComplete { ScreenSmsInput.make(phone, xPhone.countryCode); vRegButton.isEnabled = true }
                    .onError {
                        // The error is shown and the button is enabled again so the user can
                        // retry.
                        ControllerApi.showError(it)
                        vRegButton.isEnabled = true
                    })
        } else {
            ToolsApi.sendProgressDialog(RUsersRegistration(phone, lastname, firstname, patronymic, activationPassword)
                    .onComplete { ScreenSmsInput.make(phone, xPhone.countryCode); vRegButton.isEnabled = true }
                    .onError {
                        ControllerApi.showError(it)
                        vRegButton.isEnabled = true
                    })
        }
    }

}
