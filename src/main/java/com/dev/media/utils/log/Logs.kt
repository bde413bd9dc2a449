/*
 * Writes to the Android log, tagged by a string or the caller's class name.
 */
package com.dev.media.utils.log

import android.util.Log

object Logs {
    /**
     * Turns off debug lines only; errors are always written.
     */
    var enabled = true

    private fun tag(tag: Any) = if (tag is String) tag else tag.javaClass.simpleName

    fun d(tag: Any, msg: String) {
        if (enabled) Log.d(tag(tag), msg)
    }

    fun e(tag: Any, msg: String) {
        Log.e(tag(tag), msg)
    }
}
