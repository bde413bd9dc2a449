/*
 * Binds one pager page to a device's video: the card plays only while it is the current page and
 * the screen is not stopped, and otherwise it shows a still preview.
 */
package ru.brinetia.ktotam.screens.video

import android.view.View

import com.sup.dev.android.tools.ToolsView
import com.sup.dev.android.views.cards.Card

import ru.brinetia.ktotam.R
import ru.brinetia.ktotam.model.entities.MDevice
import ru.brinetia.ktotam.screens._views.player.video_view.VideoView

class CardVideo(
    val device: MDevice,
    val screen: ScreenVideo
) : Card(R.layout.screen_video_page) {

    override fun bindView(view: View) {
        val videoView = view.findViewById<VideoView>(R.id.video_view)

        // Every card that is not on the current page takes this branch, so after all cards are
        // rebound only the selected page keeps playing.
        if (screen.isStop || !screen.adapter.isItemPosition(this, screen.pager.currentItem)) {
            videoView.stop()
            videoView.loadPreview(device)
        } else {
            videoView.play(device)
            videoView.setTimer(true)

            screen.videoControlView.init(videoView)

            // An empty title means nothing has been shown yet, so it is set directly; on later
            // page changes the switch is animated.
            if (screen.titleView.text.isEmpty()) screen.titleView.text = device.name
            else ToolsView.setTextAnimate(screen.titleView, device.name)
        }

    }

}
