/*
 * A pager page that shows one archived snapshot: a pinch-zoom image for image snapshots, and a
 * video for every other type. Binding first stops video in every page the screen's adapter
 * currently holds. Each card listens for snapshot removal events from the moment it is
 * constructed. When the removed id is its own, it drops itself from its adapter and closes the
 * owning screen once no cards remain.
 */
package ru.brinetia.ktotam.screens.archive.views

import android.view.View
import com.sup.dev.android.libs.image_loader.ImageLoaderFile
import com.sup.dev.android.libs.screens.navigator.Navigator
import com.sup.dev.android.views.cards.Card
import com.sup.dev.java.libs.eventBus.EventBus
import com.sup.dev.java.libs.eventBus.EventBusSubscriber
import ru.brinetia.ktotam.R
import ru.brinetia.ktotam.model.entities.SnapshotEntity
import ru.brinetia.ktotam.model.events.EventSnapshotRemove
import ru.brinetia.ktotam.screens._views.ViewPinchImage

class CardPage(
    val screen: ScreenArchiveView,
    val item: SnapshotEntity
) : Card(R.layout.screen_archive_view_card) {

    override fun toString(): String {
        return item.id
    }

    override fun bindView(view: View) {
        val vImage = view.findViewById<ViewPinchImage>(R.id.vImage)!!
        val vVideo = view.findViewById<ViewVideo>(R.id.vVideo)!!

        // Video is stopped before the new content loads, so no earlier video keeps playing when
        // this page is bound.
        screen.stop()

        if (item.type == SnapshotEntity.Types.IMAGE) {
            vVideo.visibility = View.GONE
            vImage.visibility = View.VISIBLE
            ImageLoaderFile(item.source).into(vImage)
        } else {
            vVideo.visibility = View.VISIBLE
            vImage.visibility = View.GONE
            vVideo.init(item.source.absolutePath)
        }
    }


    private val eventBus: EventBusSubscriber = EventBus.subscribe(EventSnapshotRemove::class) {
        if (item.id == it.id) {
            if (adapter?.size()!! > 0) {
                // Keep the adapter reference, the card is detached from it by remove()
                val cardAdapter = adapter
                adapter?.remove(this)

                // cardAdapter still points at the adapter after remove(), so this size reflects
                // the cards left; zero means the last snapshot is gone.
                if (cardAdapter?.size()!! == 0) Navigator.remove(screen)
            }
        }
    }

}
