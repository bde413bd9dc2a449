// Stand-in for the com.sup.dev support library: an EditText that marks an error with a red underline.
package com.sup.dev.android.views.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.EditText

class ViewEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : EditText(context, attrs) {

    private var errorShown = false
    private val errorPaint = Paint().apply { color = Color.RED }

    fun setError(error: Boolean) {
        errorShown = error
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!errorShown) return
        val line = 2 * resources.displayMetrics.density
        canvas.drawRect(scrollX.toFloat(), scrollY + height - line, (scrollX + width).toFloat(), (scrollY + height).toFloat(), errorPaint)
    }
}
