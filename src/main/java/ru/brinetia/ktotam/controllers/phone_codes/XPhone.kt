/*
 * Binds a phone EditText to a country-code picker. The selected MPhoneCode's mask is installed on
 * the field, and the mask's listener stores the extracted digits in phone while vCodeText shows
 * the code. resetCountryCode swaps the mask and re-enters sourcePhone, and getPhone joins the code
 * and the digits. onUpdate runs on edits and country changes only once construction has finished.
 */
package ru.brinetia.ktotam.controllers.phone_codes

import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.redmadrobot.inputmask.MaskedTextChangedListener
import com.sup.dev.android.views.support.watchers.TextWatcherChanged
import com.sup.dev.java.tools.ToolsThreads

class XPhone(val vField:EditText, val vCodeTouch:View, val vCodeText:TextView, val onUpdate:()->Unit) {

    private var maskedTextChangedListener: MaskedTextChangedListener? = null
    var countryCode: MPhoneCode = ControllerPhoneCodes.none
    var sourcePhone = ""
    private var phone = ""
    /**
     * Stays false while init runs, so neither the text watcher nor the first resetCountryCode call
     * invokes onUpdate.
     */
    private var inited = false


    init {
        vField.addTextChangedListener(TextWatcherChanged { if(inited) onUpdate.invoke() })
        vCodeTouch.setOnClickListener { ControllerPhoneCodes.showCountryCodeDialog { resetCountryCode(it) } }
        resetCountryCode(ControllerPhoneCodes.russia)
        inited = true
    }

    //
    //  Getters
    //

    fun getPhone(): String {
        return countryCode.code + phone
    }

    fun isCorrect(): Boolean {
        // Bounds are inclusive and apply to the extracted digits: with min 10 and max 10, only
        // exactly 10 characters pass.
        if (phone.trim().length < countryCode.phoneSizeMin) return false
        if (phone.trim().length > countryCode.phoneSizeMax) return false
        return true
    }

    //
    //  Logic
    //


    fun resetCountryCode(code: MPhoneCode) {
        if (code == countryCode) return

        // Removing the previous mask listener keeps two masks from formatting the same field.
        vField.removeTextChangedListener(maskedTextChangedListener)
        maskedTextChangedListener = MaskedTextChangedListener.installOn(vField, code.mask, object : MaskedTextChangedListener.ValueListener {
            override fun onTextChanged(maskFilled: Boolean, extractedValue: String, formattedValue: String) {
                phone = extractedValue
                if(phone.length == 0) sourcePhone = ""
            }
        })

        countryCode = code

        var cod =countryCode.code
        // Pads to eight characters, so a two-character code gets six trailing spaces.
        while (cod.length< 8) cod += " "
        vCodeText.text = cod

        phone = ""
        // Re-enters the saved number so the new mask formats it and sets phone again.
        if (sourcePhone.length > 0) {
            vField.setText(sourcePhone)
        }

        // After 200 ms on the main thread, clears a field left holding only an opening
        // parenthesis.
        ToolsThreads.main(200) {
            if ((vField.text.length == 1) && (vField.text[0] == '(')) {
                vField.text.clear()
            }
        }

        if(inited) onUpdate.invoke()
    }

}
