// Stand-in for com.sup.dev's SplashProgressTransparent: a progress spinner on a transparent window that the user cannot close.
package com.sup.dev.android.views.splash

import android.widget.ProgressBar
import com.sup.dev.android.app.SupAndroid

class SplashProgressTransparent : Splash(ProgressBar(SupAndroid.activity!!)) {

    init {
        cancelable = false
        transparent = true
    }
}
