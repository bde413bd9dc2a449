// Stand-in for the com.sup.dev support library: file writing.
package com.sup.dev.android.tools

import java.io.File

object ToolsFilesAndroid {

    fun writeFile(path: String, bytes: ByteArray?) {
        val file = File(path)
        file.parentFile?.mkdirs()
        file.writeBytes(bytes ?: ByteArray(0))
    }
}
