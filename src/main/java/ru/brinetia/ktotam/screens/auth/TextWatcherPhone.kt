/*
 * Keeps an EditText limited to digits, with a required prefix, a maximum length and an optional
 * leading '+'. beforeTextChanged records the old text, and afterTextChanged either accepts the new
 * text as the next fallback or calls drop() to put the fallback back. drop() calls setText, which
 * runs this watcher again, so the restored text is checked and recorded like any other edit.
 */
package ru.brinetia.ktotam.screens.auth

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

import com.sup.dev.java.tools.ToolsText

class TextWatcherPhone(
        private var prefix: String,
        private var length: Int,
        private val vField: EditText
) : TextWatcher{

    private var plusAllowed = false;
    private var sBefore = ""

    init {
        // sBefore is empty here, so the field starts cleared.
        drop()
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        sBefore = s.toString().trim()
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

    }

    override fun afterTextChanged(s: Editable) {
        if (s.toString() == sBefore) return
        if (prefix.length>0 && !s.toString().startsWith(prefix)) {
            // If the old text also lacked the prefix, the fallback becomes prefix plus input:
            // prefix "+7" and typed "9" give "+79".
            if(!sBefore.startsWith(prefix)) sBefore = prefix + s
            drop()
        }
        else if (s.length > length) {
            // With length 3, an old value that is also too long is cut, so "12345" becomes "123"
            // instead of being restored.
            if(sBefore.length>length) sBefore = s.subSequence(0, length).toString()
            drop()
        }
        else {
            for (i in 0 until s.length) {
                if(!ToolsText.isInteger(s[i].toString())) {
                    // '+' is accepted only as the first character and only when plusAllowed is
                    // set.
                    if(!plusAllowed || i != 0 || s[i]!='+') {
                        drop()
                        return
                    }
                }
            }
            sBefore = s.toString()
        }
    }

    private fun drop() {
        vField.setText(sBefore)
        vField.setSelection(vField.text.length)
    }

    fun setLength(length: Int) {
        this.length = length
        // Each setter clears the fallback, so the next rejected edit empties the field.
        sBefore = ""
    }

    fun setPrefix(prefix: String) {
        this.prefix = prefix
        sBefore = ""
    }

    fun setPlusAllowed(plus_allowed: Boolean) {
        this.plusAllowed = plus_allowed
        sBefore = ""
    }

}
