/*
 * Builds a black-and-white QR code bitmap of text at the given size and passes it to the Loader
 * callback. load calls generate synchronously on the calling thread and passes null when encoding
 * fails.
 */
package ru.brinetia.ktotam.screens.tenants

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter
import com.sup.dev.java.classes.loaders.Loader
import com.sup.dev.java.libs.debug.Debug

class LoaderQR(val text:String, val width:Int, val height:Int) : Loader<Bitmap?>() {
    override fun load(callback: (Bitmap?) -> Unit) {
        callback(generate(text, width, height))
    }

    fun generate(text: String, width: Int, height: Int): Bitmap? {

        var bmp: Bitmap? = null

        try {
            // MARGIN 1 keeps a one-module quiet zone around the code instead of the library's
            // wider default.
            val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height, HashMap<EncodeHintType, Any>().apply { put(EncodeHintType.MARGIN, 1) } )
            bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888 )
            for(x in 0 until width){
                for(y in 0 until height ){
                    // Each set matrix cell becomes a black pixel and every other cell a white one.
                    // A 200 by 200 request means 40,000 setPixel calls.
                    bmp.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE )
                }
            }
        } catch (e: WriterException) {
            // Only encode throws here, before bmp is assigned, so after a WriterException bmp is
            // still null and the callback receives null.
            Debug.logPrint(e)
        }

        return bmp
    }
}
