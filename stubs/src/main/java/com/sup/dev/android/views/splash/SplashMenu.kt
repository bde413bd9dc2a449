// Stand-in for com.sup.dev's SplashMenu: a list of text items, each closing the splash and running its action.
package com.sup.dev.android.views.splash

import android.util.TypedValue
import android.widget.LinearLayout
import android.widget.TextView
import com.sup.dev.android.app.SupAndroid

class SplashMenu : Splash(LinearLayout(SupAndroid.activity!!).apply { orientation = LinearLayout.VERTICAL }) {

    /** The items' container (its parent is a LinearLayout). */
    val vContainer = view as LinearLayout

    fun add(text: String, onClick: () -> Unit): SplashMenu {
        val item = TextView(view.context)
        val pad = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, view.resources.displayMetrics).toInt()
        item.setPadding(pad, pad, pad, pad)
        item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        item.text = text
        val background = TypedValue()
        if (view.context.theme.resolveAttribute(android.R.attr.selectableItemBackground, background, true))
            item.setBackgroundResource(background.resourceId)
        item.setOnClickListener {
            hide()
            onClick()
        }
        vContainer.addView(item)
        return this
    }
}
