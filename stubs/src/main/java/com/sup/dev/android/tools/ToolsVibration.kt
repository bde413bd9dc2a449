// Stand-in for the com.sup.dev support library: vibration.
package com.sup.dev.android.tools

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator
import com.sup.dev.android.app.SupAndroid

object ToolsVibration {

    fun vibrate() {
        @Suppress("DEPRECATION")
        val vibrator = SupAndroid.appContext!!.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        vibrator.vibrate(VibrationEffect.createOneShot(400, VibrationEffect.DEFAULT_AMPLITUDE))
    }
}
