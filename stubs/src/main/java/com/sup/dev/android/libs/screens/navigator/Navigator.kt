// Stand-in for com.sup.dev's Navigator: the back stack of Screens shown by the current SActivity, with their lifecycle calls.
package com.sup.dev.android.libs.screens.navigator

import android.os.Handler
import android.os.Looper
import com.sup.dev.android.app.SupAndroid
import com.sup.dev.android.libs.screens.Screen
import com.sup.dev.android.libs.screens.activity.SActivity
import kotlin.reflect.KClass

object Navigator {

    /** Screens change at once here, so NONE is the only kind. */
    enum class Animation { NONE }

    private val stack = ArrayList<Screen>()
    /** Screens not yet destroyed: the stack as it was after the last change. */
    private val alive = ArrayList<Screen>()
    private var activityResumed = false

    fun getCurrent(): Screen? = stack.lastOrNull()

    internal fun hasBackStack(screen: Screen) = stack.indexOf(screen) > 0

    /** Pushes the screen; a current screen that disallows the back stack leaves it. */
    fun to(screen: Screen) {
        val old = getCurrent()
        if (old != null && !old.backStackAllowed) stack.remove(old)
        stack.remove(screen)
        stack.add(screen)
        onChanged(old)
    }

    /** Clears the stack and shows the screen. */
    fun set(screen: Screen, @Suppress("UNUSED_PARAMETER") animation: Animation = Animation.NONE) {
        val old = getCurrent()
        stack.clear()
        stack.add(screen)
        onChanged(old)
    }

    fun remove(screen: Screen) {
        val old = getCurrent()
        if (!stack.remove(screen)) return
        onChanged(old)
    }

    fun removeAll(screenClass: KClass<out Screen>) {
        val old = getCurrent()
        if (!stack.removeAll { screenClass.isInstance(it) }) return
        onChanged(old)
    }

    /** The current screen handles back; if it does not, it is removed. False when there is no screen. */
    fun back(): Boolean {
        val current = getCurrent() ?: return false
        if (!current.onBackPressed() && stack.contains(current)) remove(current)
        return true
    }

    private fun onChanged(old: Screen?) {
        val current = getCurrent()
        val gone = alive.filter { !stack.contains(it) }
        alive.clear()
        alive.addAll(stack)

        if (old != null && old !== current) pause(old)
        for (s in gone) {
            pause(s)
            s.onDestroy()
        }
        if (current == null) {
            // Left empty (e.g. removeAll before a new screen is pushed): checked once the caller is done.
            Handler(Looper.getMainLooper()).post {
                val activity = SupAndroid.activity as? SActivity
                if (getCurrent() == null && activity != null) {
                    activity.toMainScreen()
                    if (getCurrent() == null) activity.finish()
                }
            }
            return
        }
        if (old !== current) (SupAndroid.activity as? SActivity)?.showScreen(current)
        for (s in stack) s.updateBackIcon()
        resumeCurrent()
    }

    private fun pause(screen: Screen) {
        if (!screen.resumed) return
        screen.resumed = false
        screen.onPause()
    }

    private fun resumeCurrent() {
        val current = getCurrent() ?: return
        if (!activityResumed || current.resumed) return
        current.resumed = true
        current.onResume()
        if (!current.firstShown && getCurrent() === current) {
            current.firstShown = true
            current.onFirstShow()
        }
    }

    internal fun applyToActivity(screen: Screen) {
        (SupAndroid.activity as? SActivity)?.applyScreen(screen)
    }

    //
    //  Activity events
    //

    internal fun onActivityResume() {
        activityResumed = true
        resumeCurrent()
    }

    internal fun onActivityPause() {
        activityResumed = false
        getCurrent()?.let { pause(it) }
    }

    /** The activity finishes or starts afresh: every screen is destroyed. */
    internal fun clear() {
        activityResumed = false
        val old = getCurrent()
        stack.clear()
        val gone = ArrayList(alive)
        alive.clear()
        old?.let { pause(it) }
        for (s in gone) s.onDestroy()
    }
}
