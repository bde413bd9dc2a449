// Stand-in for the com.sup.dev support library: byte cache kept as files under the app's cache dir.
package com.sup.dev.android.tools

import com.sup.dev.android.app.SupAndroid
import java.io.File

object ToolsCash {

    fun get(key: String): ByteArray? {
        val file = File(File(SupAndroid.appContext!!.cacheDir, "cash"), key)
        return if (file.isFile) file.readBytes() else null
    }
}
