// Stand-in for the com.sup.dev support library: an icon with a selected state (a light circle behind it) and a touch callback.
package com.sup.dev.android.views.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ImageView

class ViewIcon @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ImageView(context, attrs) {

    private var iconSelected = false
    private var onTouched: ((Boolean) -> Unit)? = null
    private val selectedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x55FFFFFF }

    fun isIconSelected() = iconSelected

    fun setIconSelected(selected: Boolean) {
        iconSelected = selected
        isActivated = selected
        invalidate()
    }

    /** Called with true when pressed and false when released. */
    fun setOnTouched(onTouched: (Boolean) -> Unit) {
        this.onTouched = onTouched
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val callback = onTouched
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> callback?.invoke(true)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> callback?.invoke(false)
        }
        return super.onTouchEvent(event) || callback != null
    }

    override fun onDraw(canvas: Canvas) {
        if (iconSelected) canvas.drawCircle(width / 2f, height / 2f, minOf(width, height) / 2f, selectedPaint)
        super.onDraw(canvas)
    }
}
