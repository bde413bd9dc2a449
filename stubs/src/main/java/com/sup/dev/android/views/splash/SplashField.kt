// Stand-in for com.sup.dev's SplashField: a text field with cancel/enter buttons; enter needs a minimum length.
package com.sup.dev.android.views.splash

import android.widget.Button
import android.widget.EditText
import androidx.annotation.StringRes
import com.sup.dev.android.app.SupAndroid
import com.sup.dev.android.views.support.watchers.TextWatcherChanged

class SplashField : Splash(EditText(SupAndroid.activity!!)) {

    private val vText = view as EditText
    private var minLength = 0
    private var vEnterButton: Button? = null

    init {
        vText.addTextChangedListener(TextWatcherChanged { updateEnter() })
    }

    fun setText(text: String): SplashField {
        vText.setText(text)
        vText.setSelection(text.length)
        return this
    }

    fun setMin(min: Int): SplashField {
        minLength = min
        updateEnter()
        return this
    }

    fun setOnCancel(@StringRes text: Int): SplashField {
        addButton(text) { hide() }
        return this
    }

    fun setOnEnter(@StringRes text: Int, onEnter: (SplashField, String) -> Unit): SplashField {
        vEnterButton = addButton(text) {
            hide()
            onEnter(this, vText.text.toString())
        }
        updateEnter()
        return this
    }

    private fun updateEnter() {
        vEnterButton?.isEnabled = vText.text.length >= minLength
    }
}
