// Stand-in for the com.sup.dev support library: an image clipped to a circle (square while SQUARE_GLOBAL_MODE).
package com.sup.dev.android.views.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.util.AttributeSet
import android.widget.ImageView

class ViewCircleImage @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ImageView(context, attrs) {

    companion object {
        var SQUARE_GLOBAL_MODE = false
    }

    private val clip = Path()

    override fun onDraw(canvas: Canvas) {
        if (SQUARE_GLOBAL_MODE) return super.onDraw(canvas)
        clip.reset()
        clip.addCircle(width / 2f, height / 2f, minOf(width, height) / 2f, Path.Direction.CW)
        canvas.save()
        canvas.clipPath(clip)
        super.onDraw(canvas)
        canvas.restore()
    }
}
