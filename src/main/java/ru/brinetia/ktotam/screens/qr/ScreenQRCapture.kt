/*
 * Shows a live camera preview under a dimmed overlay with corner marks around a central square,
 * and hands the first QR or Data Matrix value it finds to the onRecognized callback. The surface
 * callback drives the camera: surfaceCreated calls restart, which opens the camera, picks a
 * preview size, starts a periodic autofocus timer and installs a preview callback;
 * surfaceDestroyed and onDestroy call stop. Each preview frame goes to parseIfNeed, which allows
 * one attempt per second, turns the NV21 bytes into a bitmap with decodeYUV420SP and runs a
 * barcode detector on it. The recongized flag is shared by the parser and the overlay: once set,
 * parsing stops and the marks turn green.
 */
package ru.brinetia.ktotam.screens.qr

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Paint
import android.hardware.Camera
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.google.android.gms.vision.Frame
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector
import com.sup.dev.android.app.SupAndroid
import com.sup.dev.android.libs.screens.Screen
import com.sup.dev.android.tools.ToolsAndroid
import com.sup.dev.android.tools.ToolsResources
import com.sup.dev.android.tools.ToolsView
import com.sup.dev.android.views.views.ViewDraw
import com.sup.dev.java.libs.debug.err
import com.sup.dev.java.tools.ToolsThreads
import ru.brinetia.ktotam.R

/**
 * onRecognized receives the raw barcode value and this screen, so the caller can act on the screen
 * itself.
 */
class ScreenQRCapture(val onRecognized:(String, ScreenQRCapture)->Unit) : Screen(R.layout.screen_qr_capture) {

    companion object {
        /**
         * Minimum gap in milliseconds between two decode attempts in parseIfNeed.
         */
        private val PARSE_TIME_OFFSET = 1000L
    }

    private val vSurface = findViewById<SurfaceView>(R.id.vSurface)
    private val vDraw = findViewById<ViewDraw>(R.id.vDraw)


    /**
     * Read once at construction; onResume locks the screen to this rotation.
     */
    private val screenRotation = ToolsAndroid.getScreenRotation()

    private var camera: Camera? = null
    /**
     * Only ever set to true in this class, so at most one result is delivered per screen instance.
     */
    private var recongized = false
    /**
     * Time of the last decode attempt. It is set before decoding, so failed attempts also count
     * toward the one-second gap.
     */
    private var lastParse = 0L

    private val surfaceHolder = vSurface.holder

    init {
        setStatusBarColor(ToolsResources.getColorAttr(R.attr.colorContentScreen))
        disableNavigation()
        setBackStackAllowed(false)

        surfaceHolder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                restart()
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

            // The camera is given up while the surface is gone; surfaceCreated opens it again.
            override fun surfaceDestroyed(holder: SurfaceHolder) { stop() }
        })
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS)

        val colorFill = 0x40000000
        val frameColor = ToolsResources.getSecondaryColor(context)
        val frameBorder = ToolsView.dpToPx(2).toInt()
        val paint = Paint()
        paint.style = Paint.Style.FILL

        // Dims everything outside the central square and draws its corner marks
        vDraw.setOnDraw { canvas ->
            val size = minOf(canvas.width.toFloat(),canvas.height.toFloat()) / 3 * 2
            // Worked example on a 1080x1920 canvas: size = 1080/3*2 = 720, top = (1920-720)/2 =
            // 600, sidesSize = (1080-720)/2 = 180.
            val top = (canvas.height.toFloat() - size) /2
            val sidesSize = (canvas.width.toFloat() - size) /2

            paint.color = colorFill
            canvas.drawRect(0f, 0f, canvas.width.toFloat(), top, paint)
            canvas.drawRect(0f, canvas.height.toFloat() - top, canvas.width.toFloat(), canvas.height.toFloat(), paint)

            canvas.drawRect(0f, top, sidesSize, top+size, paint)
            canvas.drawRect(canvas.width.toFloat()-sidesSize, top, canvas.width.toFloat(), size+top, paint)

            // The color is read on every draw, so the invalidate in parseIfNeed switches the marks
            // to green.
            paint.color = if (recongized) ToolsResources.getColor(R.color.green_a_400) else frameColor

            val l = sidesSize-frameBorder
            val t = top-frameBorder
            val w = frameBorder*2+size
            val h = frameBorder*2+size

            // Each corner arm is a fifth of the frame width. The frame is the square widened by
            // frameBorder on every side, so the marks sit just outside the clear area.
            val frameCorner = w/5

            // Each pair draws one horizontal and one vertical bar forming an L at a corner, in the
            // order top-left, top-right, bottom-left, bottom-right.
            canvas.drawRect(l,t, l+frameCorner,t+frameBorder,paint)
            canvas.drawRect(l,t, l+frameBorder,t+frameCorner,paint)

            canvas.drawRect(l+w-frameCorner,t, l+w,t+frameBorder,paint)
            canvas.drawRect(l+w-frameBorder,t, l+w,t+frameCorner,paint)

            canvas.drawRect(l,t+h-frameBorder, l+frameCorner,t+h,paint)
            canvas.drawRect(l,t+h-frameCorner, l+frameBorder,t+h,paint)

            canvas.drawRect(l+w-frameCorner,t+h-frameBorder, l+w,t+h,paint)
            canvas.drawRect(l+w-frameBorder,t+h-frameCorner, l+w,t+h,paint)

        }

    }


    override fun onResume() {
        super.onResume()
        ToolsAndroid.lockScreenOrientation(screenRotation)
    }

    override fun onPause() {
        super.onPause()
        ToolsAndroid.unlockScreenOrientation()
    }

    override fun onDestroy() {
        stop()
        super.onDestroy()
    }

    fun stop(){
        // Clearing the preview callback first keeps further frames from reaching parseIfNeed while
        // the camera is stopped and released.
        if (camera != null)
            camera!!.setPreviewCallback(null)
        if (camera != null)
            camera!!.stopPreview()
        if (camera != null)
            camera!!.release()
        camera = null
    }

    fun restart() {

        try {

            // Releases any camera still held, so a repeated surfaceCreated does not try to open a
            // second one.
            stop()

            camera = Camera.open()
            val cParams = camera!!.getParameters()

            val sizes = cParams.getSupportedPreviewSizes()

            if (!sizes.isEmpty()) {
                // Largest preview size that fits the screen in either orientation
                var maxW = 0
                var maxH = 0
                for (i in sizes.indices) {
                    // Skips sizes no larger in both dimensions than the current best. Sizes that
                    // fit the screen in neither orientation leave the best unchanged.
                    if (sizes[i].width <= maxW && sizes[i].height <= maxH) continue
                    if (sizes[i].width <= ToolsAndroid.getScreenW() && sizes[i].height <= ToolsAndroid.getScreenH()) {
                        maxW = sizes[i].width
                        maxH = sizes[i].height
                    }
                    // Checks the size against the swapped screen dimensions, so a landscape
                    // preview size fits a portrait screen. Example: on a 1080x1920 screen,
                    // 1920x1080 passes this test.
                    if (sizes[i].width <= ToolsAndroid.getScreenH() && sizes[i].height <= ToolsAndroid.getScreenW()) {
                        maxW = sizes[i].width
                        maxH = sizes[i].height
                    }
                }
                cParams.setPreviewSize(maxW, maxH)
                if (camera != null) camera!!.setParameters(cParams)
            }


            camera?.setPreviewDisplay(surfaceHolder)

            // Runs autofocus every 5000 ms and unsubscribes once this camera is gone or replaced, or
            // the activity is finishing.
            val opened = camera
            ToolsThreads.timerMain(5000) {
                try {
                    if (camera == null || camera !== opened) it.unsubscribe()
                    else if ((getContext() as Activity).isFinishing) it.unsubscribe()
                    else if (camera != null) camera!!.autoFocus { success, camera ->  }
                } catch (e: Exception) {
                    err(e)
                }
            }

            val screenOrientation = ToolsAndroid.getScreenOrientation()
            // ROTATION_0 maps to 90, ROTATION_270 to 180 and ROTATION_180 to 270. Any other
            // rotation leaves the camera's display orientation unchanged.
            if (screenOrientation == Surface.ROTATION_0 ) if(camera!=null) camera!!.setDisplayOrientation(90)
            if (screenOrientation == Surface.ROTATION_270) if(camera!=null) camera!!.setDisplayOrientation(180)
            if (screenOrientation == Surface.ROTATION_180) if(camera!=null) camera!!.setDisplayOrientation(270)


            camera?.setPreviewCallback(object : Camera.PreviewCallback {
                override fun onPreviewFrame(bs: ByteArray?, camera: Camera?) {
                    // The frame is not copied here; parseIfNeed decodes it before returning.
                    parseIfNeed(bs!!)
                }
            })

            camera?.startPreview()
        } catch (e: Exception) {
            err(e)
        }
    }



    private fun parseIfNeed(data: ByteArray) {
        if (recongized) return
        if (lastParse>System.currentTimeMillis()-PARSE_TIME_OFFSET) return
            lastParse = System.currentTimeMillis()
        try {


            val cParams = camera!!.getParameters()
            val width = cParams.previewSize.width
            val height = cParams.previewSize.height

            val pixels = IntArray(width * height)

            decodeYUV420SP(pixels, data, width, height);
            val source = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);

            // A new detector is built for every attempt and released after it. When it is not
            // operational, the frame is skipped without a result.
            val detector = BarcodeDetector.Builder(SupAndroid.appContext)
                    .setBarcodeFormats(Barcode.QR_CODE or Barcode.DATA_MATRIX)
                    .build()
            if (detector!!.isOperational()) {
                val frame = Frame.Builder().setBitmap(source).build()
                val barcodes = detector.detect(frame)

                // Only the first detected barcode is used. The flag and the redraw turn the marks
                // green at once, and the callback runs on the main thread 1000 ms later.
                if (barcodes.size() > 0) {
                    recongized = true
                    vDraw.invalidate()
                    ToolsThreads.main(1000) { onQrCodeRecognized(barcodes.valueAt(0)) }
                }
            }
            detector.release()
        } catch (e: Exception) {
            err(e)
        }
    }

    fun onQrCodeRecognized(barcode: Barcode) {
        onRecognized(barcode.rawValue, this)
    }


    // Converts an NV21 (YUV420SP) preview frame into ARGB pixels
    fun decodeYUV420SP(rgb: IntArray, yuv420sp: ByteArray, width: Int, height: Int) {

        // The first width*height bytes hold Y. The chroma plane follows, with one row of
        // interleaved V,U byte pairs for every two image rows. rgb needs width*height entries, and
        // the input needs frameSize*3/2 bytes.
        val frameSize = width * height

        var j = 0
        var yp = 0
        while (j < height) {
            // Example: with width 640 and row j=3, uvp starts at 307200 + 1*640, which is the
            // chroma row shared with row 2.
            var uvp = frameSize + (j shr 1) * width
            var u = 0
            var v = 0
            var i = 0
            while (i < width) {
                var y = (0xff and yuv420sp[yp].toInt()) - 16
                if (y < 0)
                    y = 0
                // A V,U pair is read on even columns and reused for the next odd column, so every
                // 2x2 pixel block shares one chroma sample.
                if (i and 1 == 0) {
                    v = (0xff and yuv420sp[uvp++].toInt()) - 128
                    u = (0xff and yuv420sp[uvp++].toInt()) - 128
                }

                val y1192 = 1192 * y
                var r = y1192 + 1634 * v
                var g = y1192 - 833 * v - 400 * u
                var b = y1192 + 2066 * u

                // Each channel is clamped to 0..262143, an 18-bit range, before packing.
                if (r < 0)
                    r = 0
                else if (r > 262143)
                    r = 262143
                if (g < 0)
                    g = 0
                else if (g > 262143)
                    g = 262143
                if (b < 0)
                    b = 0
                else if (b > 262143)
                    b = 262143


                // Bits 10 to 17 of each channel become its byte: b shr 10 goes to bits 0-7, g shr
                // 2 to bits 8-15 and r shl 6 to bits 16-23, with alpha fixed at 0xff.
                rgb[yp] = (0xff shl 24 or (b shr 10 and 0xff shl 0) or (g shr 2 and 0xff00) or (r shl 6 and 0xff0000))
                i++
                yp++
            }
            j++
        }

    }




}
