// Stand-in for the com.sup.dev support library: a text field (android:hint, android:inputType) with an error state.
package com.sup.dev.android.views.settings

import android.content.Context
import android.text.InputFilter
import android.text.InputType
import android.util.AttributeSet
import android.widget.LinearLayout
import com.sup.dev.android.tools.ToolsView
import com.sup.dev.android.views.support.watchers.TextWatcherChanged
import com.sup.dev.android.views.views.ViewEditText

class SettingsField @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private val vEdit = ViewEditText(context)
    private var errorChecker: ((String) -> String?)? = null
    private var errorShown = false

    val isError: Boolean get() = errorShown

    var text: String
        get() = vEdit.text.toString()
        @JvmName("setTextProp") set(text) = setText(text)

    init {
        orientation = VERTICAL
        vEdit.hint = readAttr(context, attrs, android.R.attr.hint) { it.getText(0) }
        vEdit.inputType = readAttr(context, attrs, android.R.attr.inputType) { it.getInt(0, InputType.TYPE_CLASS_TEXT) }
        addView(vEdit, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        vEdit.addTextChangedListener(TextWatcherChanged { check(it) })
    }

    /** The checker's answer: null = valid, "" = error without message, else the error message. */
    private fun check(text: String) {
        val checker = errorChecker ?: return
        val message = checker(text)
        setError(message != null)
        if (!message.isNullOrEmpty()) vEdit.error = message
    }

    fun setText(text: String) {
        vEdit.setText(text)
        vEdit.setSelection(vEdit.text.length)
    }

    fun addOnTextChanged(onChanged: (String) -> Unit) {
        vEdit.addTextChangedListener(TextWatcherChanged(onChanged))
    }

    fun setErrorChecker(checker: (String) -> String?) {
        errorChecker = checker
    }

    fun setError(error: Boolean) {
        errorShown = error
        vEdit.setError(error)
    }

    fun setMaxTextLength(max: Int) {
        vEdit.filters = arrayOf(InputFilter.LengthFilter(max))
    }

    fun setInputType(type: Int) {
        vEdit.inputType = type
    }

    fun setHint(hint: Int) = vEdit.setHint(hint)

    fun setHint(hint: String) {
        vEdit.hint = hint
    }

    fun showKeyboard() = ToolsView.showKeyboard(vEdit)
}
