// Stand-in for the com.sup.dev support library: reads a media file's metadata.
package com.sup.dev.android.utils

import android.media.MediaMetadataRetriever

class UtilsMetadata(private val path: String) {

    fun getDurationMs(): Long {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(path)
            return retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0
        } finally {
            retriever.release()
        }
    }
}
