/*
 * Registers a tenant to an apartment in two stages. First it sends only the phone number to attach
 * an existing user. If the server answers that no user has that phone, it switches to a name form
 * and sends a full registration. The isPhoneChecked flag decides which views show, which rule
 * enables the register button and which request the button sends. update reapplies all of this and
 * runs again through onPhoneChecked. On success, either request removes this screen and two other
 * tenant screens from the navigator.
 */
package ru.brinetia.ktotam.screens.tenants

import android.view.View
import android.widget.Button
import android.widget.TextView
import com.sup.dev.android.libs.screens.Screen
import com.sup.dev.android.libs.screens.navigator.Navigator
import com.sup.dev.android.tools.ToolsApi
import com.sup.dev.android.tools.ToolsToast
import com.sup.dev.android.tools.ToolsView
import com.sup.dev.android.views.settings.SettingsField
import com.sup.dev.android.views.support.watchers.TextWatcherChanged
import com.sup.dev.android.views.views.ViewEditText
import com.sup.dev.java.tools.ToolsThreads
import ru.brinetia.ktotam.R
import ru.brinetia.ktotam.controllers.api.ControllerApi
import ru.brinetia.ktotam.controllers.api._root.ApiExceptionKtoTam
import ru.brinetia.ktotam.controllers.api.building.RBuildingActivateTenant
import ru.brinetia.ktotam.controllers.api.building.RBuildingRegistrationTenant
import ru.brinetia.ktotam.controllers.phone_codes.ControllerPhoneCodes
import ru.brinetia.ktotam.controllers.phone_codes.XPhone

class ScreenTenantsContactsRegistration(
        val apartmentId: String,
        val title: String,
        var presetFirstName: String,
        var presetLastName: String,
        var presetPhone: String)
    : Screen(R.layout.screen_contacts_view_registration) {

    /**
     * False while only the phone is asked for. It becomes true, and never goes back, once the
     * server reports no user for the phone.
     */
    private var isPhoneChecked = false
    /**
     * One-shot flag set by onPhoneChecked so the next update moves focus from the phone field to
     * the last-name field.
     */
    private var needFocusRegistration = false

    private val vRegButton: Button = findViewById(R.id.vRegButton)

    private val vTitile: TextView = findViewById(R.id.title)
    private val vLastname: SettingsField = findViewById(R.id.vLastname)
    private val vFirstname: SettingsField = findViewById(R.id.vFirstname)
    private val vPatronymic: SettingsField = findViewById(R.id.vPatronymic)
    private val vCodeRoot: View = findViewById(R.id.vCodeRoot)
    /**
     * Every change reported by XPhone re-evaluates the register button, so the phone stage enables
     * it as soon as the number is valid.
     */
    val xPhone: XPhone = XPhone(findViewById(R.id.vPhone), findViewById(R.id.vCodeTouch), findViewById(R.id.vCodeText)) { updateEnabled() }

    init {

        disableNavigation()

        update()
    }

    private fun update() {

        // Last name comes first, joined by one space only when both parts exist. Last "X" with
        // first "Y" gives "X Y", first alone gives "Y", and last alone gives "X".
        val title = if (presetFirstName.isEmpty()) presetLastName else presetLastName + (if (presetLastName.isEmpty()) "" else " ") + presetFirstName
        vTitile.visibility = if (!isPhoneChecked && title.isNotEmpty()) View.VISIBLE else View.GONE
        vCodeRoot.visibility = if (isPhoneChecked) View.GONE else View.VISIBLE
        vLastname.visibility = if (isPhoneChecked) View.VISIBLE else View.GONE
        vFirstname.visibility = if (isPhoneChecked) View.VISIBLE else View.GONE
        vPatronymic.visibility = if (isPhoneChecked) View.VISIBLE else View.GONE
        vTitile.text = title
        // Disabling the phone field keeps the number the server just checked from changing while
        // the names are filled in.
        if (needFocusRegistration) {
            xPhone.vField.isEnabled = false
            needFocusRegistration = false
            vLastname.requestFocus()
            vLastname.showKeyboard()
        } else {
            ToolsView.showKeyboard(xPhone.vField)
        }

        // The field error checkers also refresh the button. Each returns an empty message for a
        // blank value and null otherwise.
        xPhone.vField.addTextChangedListener(TextWatcherChanged { updatePhoneFiled() })
        vFirstname.setErrorChecker {
            updateEnabled()
            if (it.isBlank()) "" else null
        }
        vLastname.setErrorChecker {
            updateEnabled()
            if (it.isBlank()) "" else null
        }
        vRegButton.setOnClickListener {
            // The name fields are sent only after the phone stage has failed with an unknown user.
            if (isPhoneChecked) onContactEditedSelected(xPhone.getPhone(), vLastname.text, vFirstname.text, vPatronymic.text) else onContactEditedSelected(xPhone.getPhone())
        }

        // Presets are cleared after use, so when onPhoneChecked reruns update it does not
        // overwrite text the user has typed.
        if (presetFirstName.isNotEmpty()) {
            vFirstname.setText(presetFirstName)
            presetFirstName = ""
        }
        if (presetLastName.isNotEmpty()) {
            vLastname.setText(presetLastName)
            presetLastName = ""
        }
        if (presetPhone.isNotEmpty()) {
            // The stored phone is split into a country code for the selector and the remaining
            // digits for the field.
            xPhone.resetCountryCode(ControllerPhoneCodes.getCountryCode(presetPhone))
            xPhone.sourcePhone = ControllerPhoneCodes.clearCountryCode(presetPhone)
            xPhone.vField.setText(ControllerPhoneCodes.clearCountryCode(presetPhone))
            presetPhone = ""
        }
        updateEnabled()
    }

    /**
     * Marks the phone field as erroneous whenever XPhone does not accept the current number.
     */
    fun updatePhoneFiled() {
        ((xPhone.vField as ViewEditText)).setError(!xPhone.isCorrect())
    }

    override fun onResume() {
        super.onResume()
        // Runs on the main thread after 100 ms, then puts the cursor at the end of any preset
        // number.
        ToolsThreads.main(100) {
            ToolsView.showKeyboard(xPhone.vField)
            xPhone.vField.setSelection(xPhone.vField.text.length)
        }
    }

    private fun updateEnabled() {
        // In the name stage, both names must be non-blank after trimming. Patronymic is optional.
        if (isPhoneChecked) {
            vRegButton.isEnabled = vFirstname.text.trim().isNotEmpty() && vLastname.text.trim().isNotEmpty()
        } else {
            vRegButton.isEnabled = xPhone.isCorrect()
        }
    }

    /**
     * Switches to the name stage and reapplies visibility, focus and button state.
     */
    fun onPhoneChecked() {
        isPhoneChecked = true
        needFocusRegistration = true
        update()
    }

    fun onContactEditedSelected(phone: String) {
        ToolsApi.sendProgressDialog(
                RBuildingActivateTenant(phone, apartmentId)
                        .onComplete {
                            Navigator.removeAll(ScreenTenantAddNew::class)
                            Navigator.removeAll(ScreenTenantsContactsRegistration::class)
                            Navigator.removeAll(ScreenTenantsContacts::class)
                        }
                        .onError {
                            // An unknown phone leads to the registration form. A phone that
                            // already resides in another apartment shows a toast. Other errors go
                            // to the general handler.
                            if (it is ApiExceptionKtoTam && it.errorcode == "UserForThisPhoneNotFound") {
                                onPhoneChecked()
                            } else if (it is ApiExceptionKtoTam && it.errorcode == "ResidentTheTenantApartment") {
                                ToolsToast.show(R.string.app_error_resident_the_tenant_apartment_other)
                            } else {
                                ControllerApi.showError(it)
                            }
                        }
        )
    }

    /**
     * Full registration with the names from the second stage. Unlike activation, every error is
     * shown through the general handler.
     */
    fun onContactEditedSelected(phone: String, lastName: String, firstName: String, patronymic: String) {
        ToolsApi.sendProgressDialog(
                RBuildingRegistrationTenant(phone, lastName, patronymic, firstName, apartmentId)
                        .onComplete {
                            Navigator.removeAll(ScreenTenantAddNew::class)
                            Navigator.removeAll(ScreenTenantsContactsRegistration::class)
                            Navigator.removeAll(ScreenTenantsContacts::class)
                        }
                        .onError { ControllerApi.showError(it) }
        )
    }

}
