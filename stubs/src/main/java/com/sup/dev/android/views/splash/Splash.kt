// Stand-in for com.sup.dev's Splash: a view (title, content, buttons) shown as a dialog or as a bottom sheet.
package com.sup.dev.android.views.splash

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatDialog
import com.sup.dev.android.app.SupAndroid

abstract class Splash protected constructor(val view: View) {

    constructor(@LayoutRes layoutRes: Int) : this(LayoutInflater.from(SupAndroid.activity!!).inflate(layoutRes, null, false))

    private val vSplashRoot = LinearLayout(view.context)
    private val vSplashTitle = TextView(view.context)
    private val vSplashButtons = LinearLayout(view.context)
    private var dialog: AppCompatDialog? = null
    /** Back and outside touches close it. */
    protected var cancelable = true
    /** Only the content, on a transparent window. */
    protected var transparent = false

    init {
        vSplashRoot.orientation = LinearLayout.VERTICAL
        vSplashTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        vSplashTitle.visibility = View.GONE
        vSplashButtons.gravity = Gravity.END
        vSplashButtons.visibility = View.GONE
        vSplashRoot.addView(vSplashTitle)
        vSplashRoot.addView(view, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        vSplashRoot.addView(vSplashButtons, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    fun <T : View> findViewById(@IdRes id: Int): T = view.findViewById(id)

    open fun setTitle(@StringRes title: Int): Splash {
        vSplashTitle.setText(title)
        vSplashTitle.visibility = View.VISIBLE
        return this
    }

    /** Adds a text button to the bottom row. */
    protected fun addButton(@StringRes text: Int, onClick: () -> Unit): Button {
        val button = Button(view.context, null, android.R.attr.borderlessButtonStyle)
        button.setText(text)
        button.setOnClickListener { onClick() }
        vSplashButtons.addView(button)
        vSplashButtons.visibility = View.VISIBLE
        return button
    }

    fun hide() {
        dialog?.dismiss()
        dialog = null
    }

    /** Android 9 workaround of the original library; nothing to do here. */
    fun fixForAndroid9() {}

    fun asDialogShow() = show(false)

    fun asSheetShow() = show(true)

    private fun show(sheet: Boolean) {
        val activity = SupAndroid.activity!!
        val d = AppCompatDialog(activity)
        val pad = if (transparent) 0 else TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, activity.resources.displayMetrics).toInt()
        vSplashRoot.setPadding(pad, pad, pad, pad)
        (vSplashRoot.parent as? ViewGroup)?.removeView(vSplashRoot)
        d.setContentView(ScrollView(activity).apply { addView(vSplashRoot) })
        d.setCancelable(cancelable)
        d.setOnDismissListener { if (dialog === d) dialog = null }
        val window = d.window!!
        if (transparent) {
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
        if (sheet) {
            window.setGravity(Gravity.BOTTOM)
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        dialog = d
        d.show()
    }
}
