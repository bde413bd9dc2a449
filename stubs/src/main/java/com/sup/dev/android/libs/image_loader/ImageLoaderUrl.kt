// Stand-in for the com.sup.dev support library: loads an image over HTTP off the main thread.
package com.sup.dev.android.libs.image_loader

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.sup.dev.java.tools.ToolsThreads
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class ImageLoaderUrl(private val url: String?) {

    private var useCaches = true
    private var onError: (() -> Unit)? = null

    /** Fetch past any HTTP cache. */
    fun noCash() = apply { useCaches = false }

    /** Called (on the main thread) instead of the result callback when the load fails. */
    fun setOnError(onError: () -> Unit) = apply { this.onError = onError }

    fun intoBytes(onLoaded: (ByteArray?) -> Unit) = load({ it }, onLoaded)

    fun intoBitmap(onLoaded: (Bitmap?) -> Unit) = load({ BitmapFactory.decodeByteArray(it, 0, it.size) ?: throw IOException("Not an image: $url") }, onLoaded)

    private fun <T> load(convert: (ByteArray) -> T, onLoaded: (T?) -> Unit) {
        ToolsThreads.thread {
            val result = try {
                convert(fetch())
            } catch (e: Exception) {
                null
            }
            ToolsThreads.main {
                val error = onError
                if (result == null && error != null) error() else onLoaded(result)
            }
        }
    }

    private fun fetch(): ByteArray {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            connection.useCaches = useCaches
            if (!useCaches) connection.setRequestProperty("Cache-Control", "no-cache")
            if (connection.responseCode !in 200..299) throw IOException("HTTP ${connection.responseCode}: $url")
            return connection.inputStream.use { it.readBytes() }
        } finally {
            connection.disconnect()
        }
    }
}
