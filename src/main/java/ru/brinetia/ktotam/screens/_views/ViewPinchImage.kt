package ru.brinetia.ktotam.screens._views

import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.ImageView

/**
 * An image that zooms with two fingers (1x to MAX_ZOOM) and pans while zoomed. Unzoomed it keeps
 * the layout's scale type and leaves swipes to the parent pager.
 */
class ViewPinchImage : ImageView {
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    private val defScaleType = scaleType
    private val zoomMatrix = Matrix()
    private var lastX = 0f
    private var lastY = 0f
    private var lastCount = 0

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val zoom = zoom()
            val f = (zoom * detector.scaleFactor).coerceIn(1f, MAX_ZOOM) / zoom
            zoomMatrix.postScale(f, f, detector.focusX, detector.focusY)
            applyZoom()
            return true
        }
    })

    fun reset() {
        zoomMatrix.reset()
        scaleType = defScaleType
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        var x = 0f
        var y = 0f
        for (i in 0 until event.pointerCount) { x += event.getX(i); y += event.getY(i) }
        x /= event.pointerCount
        y /= event.pointerCount
        // A change of finger count would make the focus jump, so that move is not a pan.
        if (event.actionMasked == MotionEvent.ACTION_MOVE && event.pointerCount == lastCount && zoom() > 1f) {
            zoomMatrix.postTranslate(x - lastX, y - lastY)
            applyZoom()
        }
        lastX = x
        lastY = y
        lastCount = if (event.actionMasked == MotionEvent.ACTION_POINTER_UP) event.pointerCount - 1 else event.pointerCount
        parent?.requestDisallowInterceptTouchEvent(zoom() > 1f || event.pointerCount > 1)
        return true
    }

    private fun zoom(): Float {
        val v = FloatArray(9)
        zoomMatrix.getValues(v)
        return v[Matrix.MSCALE_X]
    }

    private fun applyZoom() {
        // Keeps the zoomed view covering the whole frame, so no empty edge can be dragged in.
        val r = RectF(0f, 0f, width.toFloat(), height.toFloat())
        zoomMatrix.mapRect(r)
        zoomMatrix.postTranslate(if (r.left > 0) -r.left else if (r.right < width) width - r.right else 0f,
                if (r.top > 0) -r.top else if (r.bottom < height) height - r.bottom else 0f)

        val d = drawable ?: return
        if (zoom() <= 1f) return reset()
        val m = Matrix()
        m.setRectToRect(RectF(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat()),
                RectF(0f, 0f, width.toFloat(), height.toFloat()), Matrix.ScaleToFit.CENTER)
        m.postConcat(zoomMatrix)
        scaleType = ScaleType.MATRIX
        imageMatrix = m
    }

    companion object {
        const val MAX_ZOOM = 5f
    }
}
