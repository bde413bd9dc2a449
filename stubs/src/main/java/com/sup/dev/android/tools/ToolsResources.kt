// Stand-in for the com.sup.dev support library: strings, colours and drawables from the app's resources.
package com.sup.dev.android.tools

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.TypedValue
import androidx.core.content.ContextCompat
import com.sup.dev.android.app.SupAndroid

object ToolsResources {

    private val context: Context get() = SupAndroid.appContext!!

    fun s(res: Int, vararg args: Any?): String = if (args.isEmpty()) context.getString(res) else context.getString(res, *args)

    fun getColor(res: Int) = ContextCompat.getColor(context, res)

    /** A colour attribute of the current activity's theme. */
    fun getColorAttr(attr: Int) = colorAttr(SupAndroid.activity ?: context, attr)

    /** The theme's accent colour. */
    fun getSecondaryColor(context: Context) = colorAttr(context, android.R.attr.colorAccent)

    fun getDrawable(res: Int): Drawable? = ContextCompat.getDrawable(context, res)

    private fun colorAttr(context: Context, attr: Int): Int {
        val value = TypedValue()
        context.theme.resolveAttribute(attr, value, true)
        return if (value.resourceId != 0) ContextCompat.getColor(context, value.resourceId) else value.data
    }
}
