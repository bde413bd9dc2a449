// Stand-in for the com.sup.dev support library: view animators.
package com.sup.dev.android.tools

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.widget.ImageView

object ToolsAnimator {

    /** Started, endless animator that swings the view's colour filter between two colours. */
    fun flickerFilter(view: ImageView, fromColor: Int, toColor: Int, duration: Int): ValueAnimator {
        val animator = ValueAnimator.ofObject(ArgbEvaluator(), fromColor, toColor)
        animator.duration = duration.toLong()
        animator.repeatCount = ValueAnimator.INFINITE
        animator.repeatMode = ValueAnimator.REVERSE
        animator.addUpdateListener { view.setColorFilter(it.animatedValue as Int) }
        animator.start()
        return animator
    }
}
