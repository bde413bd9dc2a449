// Stand-in for com.sup.dev's SplashAlert: a message with cancel/enter buttons.
package com.sup.dev.android.views.splash

import android.util.TypedValue
import android.widget.TextView
import androidx.annotation.StringRes
import com.sup.dev.android.app.SupAndroid

class SplashAlert : Splash(TextView(SupAndroid.activity!!)) {

    private val vText = view as TextView

    init {
        vText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
    }

    fun setText(@StringRes text: Int): SplashAlert {
        vText.setText(text)
        return this
    }

    fun setText(text: String): SplashAlert {
        vText.text = text
        return this
    }

    fun setOnCancel(@StringRes text: Int, onCancel: (SplashAlert) -> Unit = {}): SplashAlert {
        addButton(text) {
            hide()
            onCancel(this)
        }
        return this
    }

    fun setOnEnter(@StringRes text: Int, onEnter: (SplashAlert) -> Unit = {}): SplashAlert {
        addButton(text) {
            hide()
            onEnter(this)
        }
        return this
    }
}
