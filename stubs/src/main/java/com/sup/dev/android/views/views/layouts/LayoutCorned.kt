// Stand-in for the com.sup.dev support library: a frame whose content and background are clipped to rounded corners.
package com.sup.dev.android.views.views.layouts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.util.AttributeSet
import android.widget.FrameLayout

class LayoutCorned @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    private val clip = Path()
    private val radius = 8 * resources.displayMetrics.density

    init {
        setWillNotDraw(false)
    }

    override fun draw(canvas: Canvas) {
        clip.reset()
        clip.addRoundRect(0f, 0f, width.toFloat(), height.toFloat(), radius, radius, Path.Direction.CW)
        canvas.save()
        canvas.clipPath(clip)
        super.draw(canvas)
        canvas.restore()
    }
}
