// Stand-in for com.sup.dev's SLoading: a Screen with a loading-state overlay (progress, empty text + action, error text + retry).
package com.sup.dev.android.views.screens

import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import com.sup.dev.android.app.SupAndroid
import com.sup.dev.android.libs.screens.Screen

abstract class SLoading(@LayoutRes layoutRes: Int) : Screen(layoutRes) {

    enum class State { NONE, PROGRESS, EMPTY, ERROR }

    private val vStateContainer = LinearLayout(context)
    private val vStateProgress = ProgressBar(context)
    private val vStateMessage = TextView(context)
    private val vStateButton = Button(context)

    private var loadingState = State.NONE
    private var progressViewDisabled = false
    private var textEmpty: String? = null
    private var textErrorNetwork: String? = null
    private var textRetry: String? = null
    private var textAction: String? = null
    private var onAction: (() -> Unit)? = null

    init {
        vStateContainer.orientation = LinearLayout.VERTICAL
        vStateContainer.gravity = Gravity.CENTER
        vStateMessage.gravity = Gravity.CENTER
        vStateMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        vStateContainer.addView(vStateProgress)
        vStateContainer.addView(vStateMessage)
        vStateContainer.addView(vStateButton, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        addView(vStateContainer, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        updateState()
    }

    fun setTextEmpty(@StringRes text: Int) {
        textEmpty = context.getString(text)
        updateState()
    }

    fun setTextErrorNetwork(@StringRes text: Int) {
        textErrorNetwork = context.getString(text)
        updateState()
    }

    fun setTextRetry(@StringRes text: Int) {
        textRetry = context.getString(text)
        updateState()
    }

    /** A button shown with the empty text. */
    fun setAction(@StringRes text: Int, onAction: () -> Unit) {
        textAction = context.getString(text)
        this.onAction = onAction
        updateState()
    }

    fun setState(state: State) {
        loadingState = state
        updateState()
    }

    /** Hides the progress indicator while true (the state itself is kept). */
    fun setProgressViewDisabled(b: Boolean) {
        progressViewDisabled = b
        updateState()
    }

    /** The retry button of the error state. */
    open fun onReloadClicked() {}

    private fun updateState() {
        val state = loadingState
        vStateContainer.visibility = if (state == State.NONE) View.GONE else View.VISIBLE
        vStateProgress.visibility = if (state == State.PROGRESS && !progressViewDisabled) View.VISIBLE else View.GONE
        val message = when (state) {
            State.EMPTY -> textEmpty
            State.ERROR -> textErrorNetwork ?: SupAndroid.TEXT_ERROR_NETWORK
            else -> null
        }
        vStateMessage.text = message
        vStateMessage.visibility = if (message.isNullOrEmpty()) View.GONE else View.VISIBLE
        val button = when (state) {
            State.EMPTY -> textAction
            State.ERROR -> textRetry ?: SupAndroid.TEXT_APP_RETRY
            else -> null
        }
        vStateButton.text = button
        vStateButton.visibility = if (button == null) View.GONE else View.VISIBLE
        vStateButton.setOnClickListener { if (loadingState == State.ERROR) onReloadClicked() else onAction?.invoke() }
    }
}
