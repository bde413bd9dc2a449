/*
 * A ViewPager that does not take touches starting in a strip near its bottom edge. It logs any
 * exception thrown by the base class's touch handling instead of letting it escape, and reports
 * that event as unhandled.
 */
package ru.brinetia.ktotam.screens.archive.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager
import com.sup.dev.android.tools.ToolsView
import com.sup.dev.java.libs.debug.err

class ArchivePager : ViewPager {
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    // Touches that start in the bottom 48dp strip are not handled by the pager
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN && ev.y > (height - ToolsView.dpToPx(48))) return false
        try {
            return super.onTouchEvent(ev)
        } catch (e: Exception) {
            err(e)
        }
        return false
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Unlike onTouchEvent, this checks every action, not only the first press, so no gesture
        // is intercepted while the finger is inside the strip.
        if (ev.y > (height - ToolsView.dpToPx(48))) return false
        try {
            return super.onInterceptTouchEvent(ev)
        } catch (e: Exception) {
            err(e)
        }
        return false
    }
}
