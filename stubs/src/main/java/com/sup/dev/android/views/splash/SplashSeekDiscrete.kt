// Stand-in for com.sup.dev's SplashSeekDiscrete: a stepped SeekBar with min/max/current labels and an enter button.
package com.sup.dev.android.views.splash

import android.view.Gravity
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.annotation.StringRes
import com.sup.dev.android.app.SupAndroid

class SplashSeekDiscrete : Splash(LinearLayout(SupAndroid.activity!!).apply { orientation = LinearLayout.VERTICAL }) {

    private val vCurrent = TextView(view.context)
    private val vSeek = SeekBar(view.context)
    private val vMin = TextView(view.context)
    private val vMax = TextView(view.context)
    private var currentMask: (Int) -> String = { it.toString() }

    init {
        val column = view as LinearLayout
        vCurrent.gravity = Gravity.CENTER
        column.addView(vCurrent, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        val row = LinearLayout(view.context)
        row.gravity = Gravity.CENTER_VERTICAL
        row.addView(vMin)
        row.addView(vSeek, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        row.addView(vMax)
        column.addView(row, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        vSeek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) = updateCurrent()
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        updateCurrent()
    }

    fun setMax(max: Int): SplashSeekDiscrete {
        vSeek.max = max
        return this
    }

    fun setMinMask(text: String): SplashSeekDiscrete {
        vMin.text = text
        return this
    }

    fun setMaxMask(text: String): SplashSeekDiscrete {
        vMax.text = text
        return this
    }

    /** Text of the current value shown above the bar. */
    fun setCurrentTextMask(mask: (Int) -> String): SplashSeekDiscrete {
        currentMask = mask
        updateCurrent()
        return this
    }

    fun setProgress(progress: Int): SplashSeekDiscrete {
        vSeek.progress = progress
        updateCurrent()
        return this
    }

    fun setOnEnter(@StringRes text: Int, onEnter: (SplashSeekDiscrete, Int) -> Unit): SplashSeekDiscrete {
        addButton(text) {
            hide()
            onEnter(this, vSeek.progress)
        }
        return this
    }

    private fun updateCurrent() {
        vCurrent.text = currentMask(vSeek.progress)
    }
}
