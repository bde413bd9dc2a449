// Stand-in for the com.sup.dev support library: a settings row (title from android:text in the layout XML).
package com.sup.dev.android.views.settings

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

open class Settings @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private val title = TextView(context)
    val vTitle: TextView? get() = title

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = dp(56)
        setPadding(dp(16), dp(8), dp(16), dp(8))
        title.text = readAttr(context, attrs, android.R.attr.text) { it.getText(0) }
        title.textSize = 16f
        addView(title, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
    }

    fun setTitle(title: String) {
        vTitle?.text = title
    }
}

internal fun View.dp(dp: Int) = (dp * resources.displayMetrics.density).toInt()

/** Reads one framework attribute (android:text, android:hint, ...) of a view inflated from XML. */
internal inline fun <T> readAttr(context: Context, attrs: AttributeSet?, attr: Int, read: (TypedArray) -> T): T {
    val array = context.obtainStyledAttributes(attrs, intArrayOf(attr))
    try {
        return read(array)
    } finally {
        array.recycle()
    }
}
