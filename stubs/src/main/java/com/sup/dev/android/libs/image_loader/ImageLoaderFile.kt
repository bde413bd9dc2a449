// Stand-in for the com.sup.dev support library: decodes an image file off the main thread into an ImageView, with a memory cache.
package com.sup.dev.android.libs.image_loader

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.util.LruCache
import android.widget.ImageView
import com.sup.dev.android.tools.ToolsBitmap
import com.sup.dev.java.tools.ToolsThreads
import java.io.File
import java.util.WeakHashMap

class ImageLoaderFile(private val file: File) {

    companion object {
        private val cache = object : LruCache<String, Bitmap>(16 * 1024 * 1024) {
            override fun sizeOf(key: String, value: Bitmap) = value.byteCount
        }
        /** The key each view waits for, so a recycled view shows only its latest image. */
        private val targets = WeakHashMap<ImageView, String>()
    }

    private var holder = 0
    private var cropW = 0
    private var cropH = 0

    /** Shown until the image is decoded. */
    fun holder(res: Int) = apply { holder = res }

    /** Decode to exactly w x h, cut from the middle. */
    fun crop(w: Int, h: Int) = apply { cropW = w; cropH = h }

    fun crop(size: Int) = crop(size, size)

    fun into(view: ImageView) {
        val key = "${file.path}:${file.lastModified()}:$cropW:$cropH"
        targets[view] = key
        val cached = cache.get(key)
        if (cached != null) return view.setImageBitmap(cached)
        if (holder != 0) view.setImageResource(holder) else view.setImageDrawable(null)
        val metrics = view.resources.displayMetrics
        ToolsThreads.thread {
            val bitmap = try {
                decode(maxOf(metrics.widthPixels, metrics.heightPixels))
            } catch (e: Exception) {
                null
            }
            if (bitmap != null) cache.put(key, bitmap)
            ToolsThreads.main { if (bitmap != null && targets[view] == key) view.setImageBitmap(bitmap) }
        }
    }

    private fun decode(screen: Int): Bitmap? {
        val bytes = file.readBytes()
        val max = Int.MAX_VALUE
        val options = if (cropW > 0) ToolsBitmap.sampled(bytes, cropW, cropH, BitmapFactory.Options(), max, max)
        else ToolsBitmap.sampled(bytes, max, max, BitmapFactory.Options(), screen, screen)
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options) ?: return null
        return if (cropW > 0) ThumbnailUtils.extractThumbnail(bitmap, cropW, cropH) else bitmap
    }
}
