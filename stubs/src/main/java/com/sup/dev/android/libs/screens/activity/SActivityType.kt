// Stand-in for com.sup.dev's SActivityType: the navigation of an SActivity (its items and which one the current screen belongs to).
package com.sup.dev.android.libs.screens.activity

import android.view.View
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.sup.dev.android.libs.screens.Screen
import com.sup.dev.android.libs.screens.navigator.Navigator
import kotlin.reflect.KClass

abstract class SActivityType(val activity: SActivity) {

    protected val items = ArrayList<NavigationItem>()
    protected var colorIcons = 0xFF9E9E9E.toInt()
    protected var colorIconsTarget = 0xFFFFFFFF.toInt()

    /** The item standing for the extra (menu) group, once there is one. */
    var extraNavigationItem: NavigationItem? = null
        protected set

    /** The bar placed under the screens. */
    abstract val view: View

    /**
     * [extra] items go to the extra group behind [extraNavigationItem]; [selectable] items can be highlighted
     * as the target of the current screen.
     */
    abstract fun addNavigationItem(@DrawableRes icon: Int, @StringRes text: Int, extra: Boolean, selectable: Boolean, onClick: () -> Unit): NavigationItem

    /** Shows the navigation as the screen asks and highlights the item the screen belongs to. */
    abstract fun onScreenShown(screen: Screen)

    fun setIconsColor(color: Int) {
        colorIcons = color
        update()
    }

    fun setIconsColorTarget(color: Int) {
        colorIconsTarget = color
        update()
    }

    protected fun update() {
        Navigator.getCurrent()?.let { onScreenShown(it) }
    }

    /** The item whose target screens include the screen, else the default one. */
    protected fun targetOf(screen: Screen): NavigationItem? =
        items.firstOrNull { it.selectable && it.targets.any { c -> c.isInstance(screen) } }
            ?: items.firstOrNull { it.isDefaultTarget }
            ?: extraNavigationItem?.takeIf { it.isDefaultTarget }

    open inner class NavigationItem(
        @DrawableRes val icon: Int,
        @StringRes val text: Int,
        val selectable: Boolean,
        val onClick: () -> Unit
    ) {
        internal val targets = ArrayList<KClass<out Screen>>()
        internal var isDefaultTarget = false
        var view: View? = null

        fun setTargetScreen(vararg screens: KClass<out Screen>): NavigationItem {
            targets.addAll(screens)
            update()
            return this
        }

        /** Highlighted for screens no other item claims. */
        fun makeDefaultTargetItem() {
            isDefaultTarget = true
            update()
        }
    }
}
