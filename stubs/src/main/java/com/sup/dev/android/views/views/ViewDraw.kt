// Stand-in for the com.sup.dev support library: a view whose drawing is handed to a callback.
package com.sup.dev.android.views.views

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View

class ViewDraw @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private var drawer: ((Canvas) -> Unit)? = null

    fun setOnDraw(onDraw: (Canvas) -> Unit) {
        drawer = onDraw
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawer?.invoke(canvas)
    }
}
