// Stand-in for the com.sup.dev support library: a TextWatcher that reports the new text.
package com.sup.dev.android.views.support.watchers

import android.text.Editable
import android.text.TextWatcher

class TextWatcherChanged(private val onChanged: (String) -> Unit) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) = onChanged(s?.toString() ?: "")
}
