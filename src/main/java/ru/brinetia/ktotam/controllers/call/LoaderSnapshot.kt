/*
 * Loads the device, then loads its snapshotUrl image as a Bitmap with noCash(). A failed image
 * load calls back with null.
 */
package ru.brinetia.ktotam.controllers.call

import android.graphics.Bitmap

import com.sup.dev.android.libs.image_loader.ImageLoaderUrl
import com.sup.dev.java.classes.loaders.Loader

class LoaderSnapshot(private val loaderDevice: LoaderDevice) : Loader<Bitmap>() {

    override fun load(callback: (Bitmap?) -> Unit) {
        loaderDevice.load {
            // A null device ends loading without calling the callback.
            if(it == null) return@load
            val url = it.snapshotUrl
            ImageLoaderUrl(url)
                    .noCash()
                    .setOnError { callback(null) }
                    .intoBitmap {
                        callback(it)
                    }
        }
    }

}
