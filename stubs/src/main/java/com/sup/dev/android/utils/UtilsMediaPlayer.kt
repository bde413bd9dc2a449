// Stand-in for the com.sup.dev support library: plays one sound (the ringtone) through android.media.MediaPlayer.
package com.sup.dev.android.utils

import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import com.sup.dev.android.app.SupAndroid

class UtilsMediaPlayer {

    private val player = MediaPlayer()
    private var streamType = AudioManager.STREAM_MUSIC
    private var released = false

    var isLooping = false

    fun setAudioStreamType(type: Int) {
        streamType = type
    }

    /** Prepares asynchronously and starts once prepared. */
    fun play(uri: Uri) {
        player.reset()
        player.setAudioAttributes(AudioAttributes.Builder().setLegacyStreamType(streamType).build())
        player.isLooping = isLooping
        player.setDataSource(SupAndroid.appContext!!, uri)
        player.setOnPreparedListener { if (!released) it.start() }
        player.prepareAsync()
    }

    /** Stops and releases the player; later calls do nothing. */
    fun stop() {
        if (released) return
        released = true
        player.release()
    }
}
