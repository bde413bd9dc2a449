// Stand-in for com.sup.dev's Screen: a full-window view of the current activity, inflated from the app's layout and stacked by the Navigator.
package com.sup.dev.android.libs.screens

import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable
import androidx.appcompat.widget.Toolbar
import com.sup.dev.android.app.SupAndroid
import com.sup.dev.android.libs.screens.navigator.Navigator

open class Screen(@LayoutRes layoutRes: Int) : FrameLayout(SupAndroid.activity!!) {

    // Read by the Navigator and the activity when the screen is shown.
    internal var backStackAllowed = true
    internal var navAllowed = true
    internal var navVisible = true
    internal var navShadow = true
    internal var backIconForced = false
    internal var statusColor: Int? = null
    internal var navBarColor: Int? = null
    internal var statusLight = false
    internal var navBarLight = false
    internal var firstShown = false
    internal var resumed = false

    private var screenToolbar: Toolbar? = null

    /** Back arrow in the toolbar while there is a screen to go back to. */
    @set:JvmName("setHasToolbarBackIconProp")
    var hasToolbarBackIcon = true
        set(value) {
            field = value
            updateBackIcon()
        }

    init {
        // Inflated here, so subclass property initializers can look views up at once.
        if (layoutRes != 0) LayoutInflater.from(context).inflate(layoutRes, this, true)
    }

    fun setHasToolbarBackIcon(b: Boolean) {
        hasToolbarBackIcon = b
    }

    //
    //  Lifecycle (called by the Navigator)
    //

    open fun onResume() {}

    open fun onPause() {}

    open fun onDestroy() {}

    open fun onFirstShow() {}

    /** Back press: true when handled. By default the screen closes itself. */
    open fun onBackPressed(): Boolean {
        Navigator.remove(this)
        return true
    }

    //
    //  Navigation and window
    //

    /** When false, the screen leaves the stack as soon as another one is pushed over it. */
    fun setBackStackAllowed(b: Boolean) {
        backStackAllowed = b
    }

    fun disableNavigation() {
        setNavigationAllowed(false)
        setNavigationVisible(false)
    }

    fun setNavigationAllowed(b: Boolean) {
        navAllowed = b
        updateActivity()
    }

    fun setNavigationVisible(b: Boolean) {
        navVisible = b
        updateActivity()
    }

    fun setNavigationShadowAvailable(b: Boolean) {
        navShadow = b
        updateActivity()
    }

    fun setForceBackIcon(b: Boolean) {
        backIconForced = b
        updateBackIcon()
    }

    fun setStatusBarColor(color: Int) {
        statusColor = color
        updateActivity()
    }

    fun setNavigationBarColor(color: Int) {
        navBarColor = color
        updateActivity()
    }

    fun setStatusBarIsLight(b: Boolean) {
        statusLight = b
        updateActivity()
    }

    fun setNavigationBarIsLight(b: Boolean) {
        navBarLight = b
        updateActivity()
    }

    private fun updateActivity() {
        if (Navigator.getCurrent() === this) Navigator.applyToActivity(this)
    }

    //
    //  Toolbar
    //

    fun setTitle(@StringRes title: Int) {
        screenToolbar().setTitle(title)
    }

    fun setTitle(title: String) {
        screenToolbar().title = title
    }

    fun addToolbarIcon(@DrawableRes icon: Int, onClick: (View) -> Unit): View {
        val size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48f, resources.displayMetrics).toInt()
        val v = ImageView(context)
        v.setImageResource(icon)
        v.scaleType = ImageView.ScaleType.CENTER
        v.setOnClickListener { onClick(it) }
        screenToolbar().addView(v, Toolbar.LayoutParams(size, size, Gravity.END or Gravity.CENTER_VERTICAL))
        return v
    }

    internal fun updateBackIcon() {
        val t = screenToolbar ?: return
        val show = backIconForced || (hasToolbarBackIcon && Navigator.hasBackStack(this))
        if (!show) {
            t.navigationIcon = null
            return
        }
        val arrow = DrawerArrowDrawable(context)
        arrow.progress = 1f
        arrow.color = Color.WHITE
        t.navigationIcon = arrow
        t.setNavigationOnClickListener { Navigator.back() }
    }

    /** The layout's own Toolbar; a screen without one gets a Toolbar above its content. */
    private fun screenToolbar(): Toolbar {
        screenToolbar?.let { return it }
        val t = findToolbar(this) ?: createToolbar()
        screenToolbar = t
        updateBackIcon()
        return t
    }

    private fun findToolbar(v: View): Toolbar? {
        if (v is Toolbar) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) findToolbar(v.getChildAt(i))?.let { return it }
        return null
    }

    private fun createToolbar(): Toolbar {
        val content = FrameLayout(context)
        while (childCount > 0) {
            val child = getChildAt(0)
            removeViewAt(0)
            content.addView(child)
        }
        val t = Toolbar(context)
        val primary = TypedValue()
        t.setBackgroundColor(
            if (context.theme.resolveAttribute(android.R.attr.colorPrimary, primary, true)) primary.data else Color.DKGRAY
        )
        t.setTitleTextColor(Color.WHITE)
        val column = LinearLayout(context)
        column.orientation = LinearLayout.VERTICAL
        column.addView(t, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        column.addView(content, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        addView(column, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        return t
    }
}
