// Stand-in for the com.sup.dev support library: a media session that turns headset/media button presses into events.
package com.sup.dev.android.tools

import android.content.Context
import android.content.Intent
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.view.KeyEvent
import com.sup.dev.android.models.EventMediaButtonPress
import com.sup.dev.java.libs.eventBus.EventBus

object ToolsMediaButton {

    private var session: MediaSession? = null

    fun isStarted() = session?.isActive == true

    /** (Re)starts the session; each button press (key down) posts [EventMediaButtonPress]. */
    fun start(context: Context) {
        session?.release()
        val s = MediaSession(context, "ToolsMediaButton")
        s.setCallback(object : MediaSession.Callback() {
            override fun onMediaButtonEvent(mediaButtonIntent: Intent): Boolean {
                @Suppress("DEPRECATION")
                val event = mediaButtonIntent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
                if (event != null && event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) EventBus.post(EventMediaButtonPress())
                return true
            }
        })
        s.setPlaybackState(PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY_PAUSE or PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE)
                .setState(PlaybackState.STATE_PLAYING, 0, 1f)
                .build())
        s.isActive = true
        session = s
    }
}
