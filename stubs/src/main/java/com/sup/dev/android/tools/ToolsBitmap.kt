// Stand-in for the com.sup.dev support library: bitmap decoding and blur.
package com.sup.dev.android.tools

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import androidx.core.content.ContextCompat
import com.sup.dev.android.app.SupAndroid

object ToolsBitmap {

    /**
     * Decodes [bytes] subsampled by a power of two, as far as the result stays at least [w] x [h] and the source is
     * brought within [maxW] x [maxH]. Null if the bytes are no image (the result is a platform type for the callers).
     */
    fun decode(bytes: ByteArray, w: Int, h: Int, options: BitmapFactory.Options?, maxW: Int, maxH: Int, crop: Boolean) =
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, sampled(bytes, w, h, options ?: BitmapFactory.Options(), maxW, maxH))

    fun decode(bytes: ByteArray?): Bitmap? = if (bytes == null) null else BitmapFactory.decodeByteArray(bytes, 0, bytes.size)

    internal fun sampled(bytes: ByteArray, w: Int, h: Int, options: BitmapFactory.Options, maxW: Int, maxH: Int): BitmapFactory.Options {
        options.inJustDecodeBounds = true
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        options.inJustDecodeBounds = false
        var sample = 1
        val sw = options.outWidth
        val sh = options.outHeight
        while (sw / (sample * 2) >= w && sh / (sample * 2) >= h) sample *= 2
        while (sw / sample > maxW || sh / sample > maxH) sample *= 2
        options.inSampleSize = sample
        return options
    }

    /** The drawable as a bitmap; drawables that are no bitmap (shapes, vectors) are drawn at their size. */
    fun getFromResources(res: Int): Bitmap? {
        val d = ContextCompat.getDrawable(SupAndroid.appContext!!, res) ?: return null
        if (d is BitmapDrawable && d.bitmap != null) return d.bitmap
        val w = if (d.intrinsicWidth > 0) d.intrinsicWidth else 64
        val h = if (d.intrinsicHeight > 0) d.intrinsicHeight else 64
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        d.setBounds(0, 0, w, h)
        d.draw(Canvas(bitmap))
        return bitmap
    }

    /** Box blur (three passes, close to a gaussian) with the given radius in pixels. */
    fun filterBlur(bitmap: Bitmap, radius: Float): Bitmap? {
        val w = bitmap.width
        val h = bitmap.height
        val r = radius.toInt().coerceAtLeast(1)
        val px = IntArray(w * h)
        bitmap.getPixels(px, 0, w, 0, 0, w, h)
        val tmp = IntArray(w * h)
        repeat(3) {
            boxPass(px, tmp, w, h, r, 1, w)
            boxPass(tmp, px, h, w, r, w, 1)
        }
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        out.setPixels(px, 0, w, 0, 0, w, h)
        return out
    }

    /** Averages each line of [len] pixels (step [step]) over a window of 2r+1; [lines] lines [lineStep] apart. */
    private fun boxPass(src: IntArray, dst: IntArray, len: Int, lines: Int, r: Int, step: Int, lineStep: Int) {
        for (line in 0 until lines) {
            val base = line * lineStep
            var a = 0; var rr = 0; var g = 0; var b = 0
            for (i in -r..r) {
                val c = src[base + i.coerceIn(0, len - 1) * step]
                a += c ushr 24; rr += (c shr 16) and 0xFF; g += (c shr 8) and 0xFF; b += c and 0xFF
            }
            val n = 2 * r + 1
            for (i in 0 until len) {
                dst[base + i * step] = ((a / n) shl 24) or ((rr / n) shl 16) or ((g / n) shl 8) or (b / n)
                val out = src[base + (i - r).coerceIn(0, len - 1) * step]
                val inc = src[base + (i + r + 1).coerceIn(0, len - 1) * step]
                a += (inc ushr 24) - (out ushr 24)
                rr += ((inc shr 16) and 0xFF) - ((out shr 16) and 0xFF)
                g += ((inc shr 8) and 0xFF) - ((out shr 8) and 0xFF)
                b += (inc and 0xFF) - (out and 0xFF)
            }
        }
    }
}
