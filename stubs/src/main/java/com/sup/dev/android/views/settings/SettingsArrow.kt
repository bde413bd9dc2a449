// Stand-in for the com.sup.dev support library: a settings row with an arrow icon (android:src, else a plain triangle).
package com.sup.dev.android.views.settings

import android.content.Context
import android.graphics.Path
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.PathShape
import android.util.AttributeSet
import android.widget.ImageView

class SettingsArrow @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : Settings(context, attrs) {

    val vArrow: ImageView = ImageView(context)

    init {
        val src = readAttr(context, attrs, android.R.attr.src) { it.getDrawable(0) }
        vArrow.setImageDrawable(src ?: ShapeDrawable(PathShape(Path().apply {
            moveTo(9f, 6f); lineTo(15f, 12f); lineTo(9f, 18f); close()
        }, 24f, 24f)).apply {
            paint.color = 0xFF757575.toInt()
            intrinsicWidth = dp(24)
            intrinsicHeight = dp(24)
        })
        addView(vArrow, LayoutParams(dp(24), dp(24)))
    }
}
