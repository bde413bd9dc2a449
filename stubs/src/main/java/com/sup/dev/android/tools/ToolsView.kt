// Stand-in for the com.sup.dev support library: view helpers (units, fades, keyboard, inflating, links, hit tests).
package com.sup.dev.android.tools

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import com.sup.dev.android.app.SupAndroid
import com.sup.dev.android.views.splash.SplashProgressTransparent
import java.util.WeakHashMap

object ToolsView {

    private const val ANIMATION_TIME = 200

    private val context: Context get() = SupAndroid.appContext!!
    private val fades = WeakHashMap<View, Animator>()

    fun dpToPx(dp: Int) = dp * context.resources.displayMetrics.density

    fun spToPx(sp: Int) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp.toFloat(), context.resources.displayMetrics)

    fun fromAlpha(view: View) = fromAlpha(view, ANIMATION_TIME, {})

    fun fromAlpha(view: View, duration: Int) = fromAlpha(view, duration, {})

    fun fromAlpha(view: View, onFinish: () -> Unit) = fromAlpha(view, ANIMATION_TIME, onFinish)

    /** Fades the view in from transparent, making it VISIBLE first. */
    fun fromAlpha(view: View, duration: Int, onFinish: () -> Unit) {
        if (view.visibility != View.VISIBLE) {
            view.alpha = 0f
            view.visibility = View.VISIBLE
        }
        fade(view, 1f, duration, onFinish)
    }

    fun toAlpha(view: View) = toAlpha(view, ANIMATION_TIME, {})

    fun toAlpha(view: View, duration: Int) = toAlpha(view, duration, {})

    fun toAlpha(view: View, onFinish: () -> Unit) = toAlpha(view, ANIMATION_TIME, onFinish)

    /** Fades the view out; at the end a visible view is INVISIBLE (its alpha back at 1) and [onFinish] runs. */
    fun toAlpha(view: View, duration: Int, onFinish: () -> Unit) = fade(view, 0f, duration) {
        if (view.visibility == View.VISIBLE) view.visibility = View.INVISIBLE
        view.alpha = 1f
        onFinish()
    }

    /** Animates the alpha (attached or not); a newer fade of the same view cancels this one and its [onEnd]. */
    private fun fade(view: View, alpha: Float, duration: Int, onEnd: () -> Unit) {
        fades.remove(view)?.cancel()
        val animator = ObjectAnimator.ofFloat(view, View.ALPHA, alpha).setDuration(duration.toLong())
        animator.addListener(object : AnimatorListenerAdapter() {
            var cancelled = false
            override fun onAnimationCancel(animation: Animator) {
                cancelled = true
            }

            override fun onAnimationEnd(animation: Animator) {
                if (fades[view] === animation) fades.remove(view)
                if (!cancelled) onEnd()
            }
        })
        fades[view] = animator
        animator.start()
    }

    fun showProgressDialog(): SplashProgressTransparent {
        val dialog = SplashProgressTransparent()
        dialog.asDialogShow()
        return dialog
    }

    fun showKeyboard(view: View) {
        view.requestFocus()
        (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    fun hideKeyboard(view: View) {
        (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun inflate(context: Context, res: Int): View = LayoutInflater.from(context).inflate(res, null, false)

    fun inflate(parent: ViewGroup, res: Int): View = LayoutInflater.from(parent.context).inflate(res, parent, false)

    /** Fades the old text out and the new one in. */
    fun setTextAnimate(view: TextView, text: String) = fade(view, 0f, ANIMATION_TIME / 2) {
        view.text = text
        fade(view, 1f, ANIMATION_TIME / 2) {}
    }

    /** Runs [onEnter] on the keyboard's action key or on Enter. */
    fun onFieldEnterKey(field: EditText, onEnter: () -> Unit) {
        field.setOnEditorActionListener { _, actionId, event ->
            val enter = (actionId != EditorInfo.IME_NULL && actionId != EditorInfo.IME_ACTION_NONE) || (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)
            if (enter) onEnter()
            enter
        }
    }

    /** Makes the first [linkText] inside the view's text a link. */
    fun addLink(view: TextView, linkText: String, onClick: () -> Unit) {
        val text = SpannableString(view.text)
        val start = text.indexOf(linkText)
        if (start < 0) return
        text.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) = onClick()
        }, start, start + linkText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        view.text = text
        view.movementMethod = LinkMovementMethod.getInstance()
    }

    /** Whether the screen point lies inside the view. */
    fun checkHit(view: View, x: Int, y: Int): Boolean {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        return x >= location[0] && x < location[0] + view.width && y >= location[1] && y < location[1] + view.height
    }

    fun viewPointAsScreenPoint(view: View, x: Float, y: Float): Array<Int> {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        return arrayOf(location[0] + x.toInt(), location[1] + y.toInt())
    }
}
