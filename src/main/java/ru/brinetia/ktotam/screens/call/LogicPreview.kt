/*
 * Shows the call title and a preview image over the call screen. The image starts as a no-video
 * placeholder and is replaced by the loaded snapshot. After showError() the image is blurred and
 * darkened. The player logic hides this preview when playback starts and shows it again on errors.
 */
package ru.brinetia.ktotam.screens.call

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.sup.dev.android.tools.ToolsAndroid
import com.sup.dev.android.tools.ToolsBitmap
import com.sup.dev.android.tools.ToolsResources
import ru.brinetia.ktotam.R

class LogicPreview(val logicCallSip: RootLogicCallSip) {

    private val vPreview = logicCallSip.vRoot.findViewById<ImageView>(R.id.preview)
    private val vTitle = logicCallSip.vRoot.findViewById<TextView>(R.id.title)

    private var wasError = false
    /**
     * Holds the current unblurred image, so showError() and a late snapshot both blur whichever
     * image is current.
     */
    private var image = ToolsBitmap.getFromResources(R.drawable.img_call_no_video)!!

    init {

        // The title background is recomputed on every layout change, so rotating the screen
        // switches between transparent and tinted.
        logicCallSip.vRoot.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            updateLayout()
        }

        logicCallSip.call.loaderName.get {
            vTitle.text = it
        }

        vPreview.setImageBitmap(image)

        logicCallSip.call.loaderSnapshot.get {
            // A null snapshot keeps the placeholder; if an error was already shown, the late
            // snapshot is blurred too.
            if (it != null) image = it
            vPreview.setImageBitmap(if (wasError) getBlurBitmap(image) else image)
        }

    }

    fun hide() {
        vPreview.visibility = View.GONE
    }

    fun show() {
        vPreview.visibility = View.VISIBLE
    }

    private fun updateLayout() {
        val port = ToolsAndroid.isScreenPortrait()
        vTitle.setBackgroundColor(if (port) Color.TRANSPARENT else ToolsResources.getColor(R.color.style_primary_with_alpha))
    }

    fun showError() {
        wasError = true
        // Blur is applied only from API 17 on, while the darken filter applies on every version;
        // wasError stays true for the life of this object.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) vPreview.setImageBitmap(getBlurBitmap(image))
        vPreview.setColorFilter(0x60000000, PorterDuff.Mode.DARKEN)
    }

    private fun getBlurBitmap(image: Bitmap): Bitmap? {
        return ToolsBitmap.filterBlur(image, 8f)
    }


}
