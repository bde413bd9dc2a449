// Stand-in for the com.sup.dev support library: toasts, and a snack bar over the lock screen where toasts don't show.
package com.sup.dev.android.tools

import android.app.KeyguardManager
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import com.sup.dev.android.app.SupAndroid
import com.sup.dev.java.tools.ToolsThreads

object ToolsToast {

    fun show(res: Int) = show(ToolsResources.s(res))

    fun show(text: String, long: Boolean = false) {
        ToolsThreads.main { Toast.makeText(SupAndroid.appContext!!, text, if (long) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show() }
    }

    /** A snack bar at the bottom of [anchor]'s window while the device is locked, else a toast. */
    fun showSnackIfLocked(anchor: View, res: Int) {
        val keyguard = anchor.context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        val root = anchor.rootView as? FrameLayout
        if (!keyguard.isKeyguardLocked || root == null) return show(res)
        val snack = TextView(anchor.context)
        snack.text = ToolsResources.s(res)
        snack.setTextColor(Color.WHITE)
        snack.setBackgroundColor(0xFF323232.toInt())
        val pad = ToolsView.dpToPx(16).toInt()
        snack.setPadding(pad, pad, pad, pad)
        root.addView(snack, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        ToolsThreads.main(2750) { root.removeView(snack) }
    }
}
