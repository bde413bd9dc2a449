// Stand-in for input-mask-android's MaskedTextChangedListener: formats an EditText by a mask ([0] digit, [9] optional digit, other characters literal).
package com.redmadrobot.inputmask

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

class MaskedTextChangedListener(private val format: String, private val field: EditText, private val valueListener: ValueListener?) : TextWatcher {

    interface ValueListener {
        fun onTextChanged(maskFilled: Boolean, extractedValue: String, formattedValue: String)
    }

    /** Result of applying the mask: the text to show, the digits it took, and whether every required digit is there. */
    private class Result(val formatted: String, val extracted: String, val filled: Boolean)

    private var editing = false
    private var inserted = false
    private var caret = 0

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        if (editing) return
        inserted = count > before
        caret = start + count
        // Reported before any watcher's afterTextChanged, so a watcher added earlier reads the new value.
        val result = apply(format, s.toString(), inserted)
        valueListener?.onTextChanged(result.filled, result.extracted, result.formatted)
    }

    override fun afterTextChanged(s: Editable) {
        if (editing) return
        val text = s.toString()
        val digitsBeforeCaret = text.take(caret).count { it.isDigit() }
        val atEnd = caret >= text.length
        val result = apply(format, text, inserted)
        if (result.formatted != text) {
            editing = true
            s.replace(0, s.length, result.formatted)
            editing = false
            field.setSelection(if (atEnd) result.formatted.length else caretAfterDigits(result.formatted, digitsBeforeCaret))
        }
    }

    private fun caretAfterDigits(text: String, digits: Int): Int {
        var seen = 0
        for (i in text.indices) {
            if (seen == digits) return i
            if (text[i].isDigit()) seen++
        }
        return text.length
    }

    companion object {

        @JvmStatic
        fun installOn(editText: EditText, primaryFormat: String, valueListener: ValueListener?): MaskedTextChangedListener {
            val listener = MaskedTextChangedListener(primaryFormat, editText, valueListener)
            editText.addTextChangedListener(listener)
            return listener
        }

        /**
         * Walks the mask over the text: a literal is copied (and taken from the text when it is there) while digits
         * remain; a digit slot takes the next digit, skipping anything else. With [autocomplete] the literals that
         * follow the last digit are written too.
         */
        private fun apply(format: String, text: String, autocomplete: Boolean): Result {
            val out = StringBuilder()
            val extracted = StringBuilder()
            var i = 0
            var inBrackets = false
            var filled = true
            for (c in format) {
                if (c == '[' && !inBrackets) { inBrackets = true; continue }
                if (c == ']' && inBrackets) { inBrackets = false; continue }
                val digitsLeft = (i until text.length).any { text[it].isDigit() }
                if (inBrackets && (c == '0' || c == '9')) {
                    while (i < text.length && !text[i].isDigit()) i++
                    if (i >= text.length) {
                        if (c == '0') filled = false
                        continue
                    }
                    out.append(text[i])
                    extracted.append(text[i])
                    i++
                } else if (digitsLeft || autocomplete && filled && extracted.isNotEmpty()) {
                    if (i < text.length && text[i] == c) i++
                    out.append(c)
                } else if (i < text.length && text[i] == c) {
                    out.append(c)
                    i++
                }
            }
            return Result(out.toString(), extracted.toString(), filled)
        }
    }
}
