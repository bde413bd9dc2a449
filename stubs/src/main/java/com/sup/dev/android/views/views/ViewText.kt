// Stand-in for the com.sup.dev support library: the library's TextView.
package com.sup.dev.android.views.views

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

class ViewText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : TextView(context, attrs)
