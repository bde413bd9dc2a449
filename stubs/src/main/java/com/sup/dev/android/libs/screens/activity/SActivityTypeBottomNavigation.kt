// Stand-in for com.sup.dev's SActivityTypeBottomNavigation: a bottom bar of icon+label items; extra items sit behind one "more" item.
package com.sup.dev.android.libs.screens.activity

import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.sup.dev.android.libs.screens.Screen

class SActivityTypeBottomNavigation(activity: SActivity) : SActivityType(activity) {

    private val vBar = LinearLayout(activity)
    private val vShadow = View(activity)
    override val view: View
    private var onExtraClicked: () -> Unit = {}

    init {
        val column = LinearLayout(activity)
        column.orientation = LinearLayout.VERTICAL
        vShadow.setBackgroundColor(0x33000000)
        column.addView(vShadow, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(1)))
        val primary = TypedValue()
        vBar.setBackgroundColor(
            if (activity.theme.resolveAttribute(android.R.attr.colorPrimary, primary, true)) primary.data else Color.DKGRAY
        )
        column.addView(vBar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(56)))
        view = column
    }

    fun setOnExtraNavigationItemClicked(onClick: () -> Unit) {
        onExtraClicked = onClick
    }

    override fun addNavigationItem(icon: Int, text: Int, extra: Boolean, selectable: Boolean, onClick: () -> Unit): NavigationItem {
        val item = NavigationItem(icon, text, selectable, onClick)
        if (extra) {
            // Extra items have no place in the bar: one "more" item at the end opens them.
            if (extraNavigationItem == null) {
                val more = NavigationItem(0, 0, true) { onExtraClicked() }
                more.view = instanceItemView(more, "•••")
                extraNavigationItem = more
            }
        } else {
            item.view = instanceItemView(item, null)
            items.add(item)
            // The "more" item stays last.
            extraNavigationItem?.view?.let { vBar.removeView(it); vBar.addView(it) }
        }
        update()
        return item
    }

    private fun instanceItemView(item: NavigationItem, iconText: String?): View {
        val v = LinearLayout(activity)
        v.orientation = LinearLayout.VERTICAL
        v.gravity = Gravity.CENTER
        if (iconText != null) {
            v.addView(TextView(activity).apply { text = iconText; gravity = Gravity.CENTER; tag = ICON })
        } else if (item.icon != 0) {
            v.addView(ImageView(activity).apply { setImageResource(item.icon); tag = ICON }, LinearLayout.LayoutParams(dp(24), dp(24)))
        }
        if (item.text != 0) v.addView(TextView(activity).apply {
            setText(item.text)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
            gravity = Gravity.CENTER
            maxLines = 1
            tag = LABEL
        })
        v.setOnClickListener { item.onClick() }
        vBar.addView(v, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
        return v
    }

    override fun onScreenShown(screen: Screen) {
        view.visibility = if (screen.navVisible) View.VISIBLE else View.GONE
        vShadow.visibility = if (screen.navShadow) View.VISIBLE else View.GONE
        val target = targetOf(screen)
        for (item in items + listOfNotNull(extraNavigationItem)) {
            val v = item.view ?: continue
            v.isEnabled = screen.navAllowed
            val color = if (item === target) colorIconsTarget else colorIcons
            (v.findViewWithTag<View>(ICON) as? ImageView)?.setColorFilter(color)
            (v.findViewWithTag<View>(ICON) as? TextView)?.setTextColor(color)
            v.findViewWithTag<TextView>(LABEL)?.setTextColor(color)
        }
    }

    private fun dp(v: Int) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), activity.resources.displayMetrics).toInt()

    private companion object {
        const val ICON = "icon"
        const val LABEL = "label"
    }
}
