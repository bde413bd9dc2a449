// Stand-in for the com.sup.dev support library: the global byte source for images loaded by id.
package com.sup.dev.android.libs.image_loader

class ImageLoaderId {

    companion object {
        private var source: ((Long) -> ByteArray?)? = null

        fun setLoader(loader: (Long) -> ByteArray?) {
            source = loader
        }
    }
}
