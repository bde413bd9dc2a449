// Stand-in for the com.sup.dev support library: a frame that keeps a width:height ratio (0:0 = none).
package com.sup.dev.android.views.views.layouts

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

open class LayoutAspectRatio @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    private var ratioW = 0
    private var ratioH = 0

    fun setRatio(w: Int, h: Int) {
        ratioW = w
        ratioH = h
        requestLayout()
    }

    /** The largest size of the ratio that fits the offered width (and height, when that is bounded). */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (ratioW <= 0 || ratioH <= 0) return super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val maxW = MeasureSpec.getSize(widthMeasureSpec)
        val maxH = MeasureSpec.getSize(heightMeasureSpec)
        val heightBounded = MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED
        var w = maxW
        var h = (w.toLong() * ratioH / ratioW).toInt()
        if (heightBounded && (h > maxH || MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED)) {
            h = maxH
            w = (h.toLong() * ratioW / ratioH).toInt()
        }
        super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY))
    }
}
