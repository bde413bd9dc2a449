// Stand-in for the com.sup.dev support library: a settings row with a check box that a click on the row toggles.
package com.sup.dev.android.views.settings

import android.content.Context
import android.util.AttributeSet
import android.widget.CheckBox

class SettingsCheckBox @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : Settings(context, attrs) {

    private val vCheckBox = CheckBox(context)

    var isChecked: Boolean
        get() = vCheckBox.isChecked
        set(checked) {
            vCheckBox.isChecked = checked
        }

    init {
        vCheckBox.isClickable = false
        vCheckBox.isFocusable = false
        vCheckBox.isChecked = readAttr(context, attrs, android.R.attr.checked) { it.getBoolean(0, false) }
        addView(vCheckBox)
        isClickable = true
    }

    /** The box toggles before the click listener runs, so the listener reads the new state. */
    override fun performClick(): Boolean {
        isChecked = !isChecked
        return super.performClick()
    }
}
