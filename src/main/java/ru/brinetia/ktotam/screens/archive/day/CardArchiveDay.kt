/*
 * Shows one archived snapshot as a thumbnail card and hands taps and long presses to
 * ScreenArchiveDay, which owns the selection state. When the card draws its checkbox, it reads the
 * screen's isRemoveMode and removeList. It also listens for EventSnapshotRemove, removes itself
 * from its adapter when its own id arrives, and closes the screen once no cards remain.
 */
package ru.brinetia.ktotam.screens.archive.day

import android.os.Build
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import com.sup.dev.android.libs.image_loader.ImageLoaderFile
import com.sup.dev.android.libs.screens.navigator.Navigator
import com.sup.dev.android.views.cards.Card
import com.sup.dev.java.libs.eventBus.EventBus
import ru.brinetia.ktotam.R
import ru.brinetia.ktotam.model.entities.SnapshotEntity
import ru.brinetia.ktotam.model.events.EventSnapshotRemove

class CardArchiveDay(val screen: ScreenArchiveDay, val snapshot: SnapshotEntity) : Card(R.layout.screen_archive_folders_card_snap) {

    /**
     * Crop side in pixels: 340 on API 21 and up, otherwise 1024/3f truncated to 341.
     */
    private val imageSize = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 340 else (1024 / 3f).toInt()

    // Убираем карточку удалённого снимка; если список опустел, закрываем экран.
    private val eventBus = EventBus.subscribe(EventSnapshotRemove::class) { event ->
        if (snapshot.id != event.id || adapter.size() <= 0) return@subscribe

        // The adapter is kept in a local so that the emptiness check below reads the same list
        // this card was just removed from.
        val cardAdapter = adapter
        adapter.remove(this)

        if (cardAdapter.size() == 0) {
            Navigator.remove(screen)
        }
    }

    override fun bindView(view: View) {
        val vTouch = view.findViewById<View>(R.id.vTouch)
        val vImageView = view.findViewById<ImageView>(R.id.vImageView)
        val vPlay = view.findViewById<View>(R.id.vPlay)
        val vCheckBox = view.findViewById<CheckBox>(R.id.vCheckBox)

        // Для картинок иконку Play скрываем, для остальных типов показываем.
        vPlay.setVisibility(if (snapshot.type == SnapshotEntity.Types.IMAGE) View.GONE else View.VISIBLE)

        vTouch.setOnClickListener { screen.onCardClicked(this) }
        vCheckBox.setOnClickListener {
            // The CheckBox has already toggled itself when this listener runs, so flipping it back
            // leaves the shown state to updateCheckBox, which reads removeList.
            vCheckBox.isChecked = !vCheckBox.isChecked
            screen.onCardClicked(this)
        }
        vTouch.setOnLongClickListener {
            screen.onCardLongClick(this)
            // Returning true consumes the long press, so the click listener does not also fire.
            true
        }

        ImageLoaderFile(snapshot.source)
            .holder(R.drawable.img_empty_photo)
            .crop(imageSize, imageSize)
            .into(vImageView)

        updateCheckBox()
    }

    fun updateCheckBox() {
        // The card may not be bound to a view yet; in that case there is nothing to redraw.
        val view = view ?: return

        val vCheckBox = view.findViewById<CheckBox>(R.id.vCheckBox)

        // INVISIBLE rather than GONE keeps the checkbox's space in the layout.
        vCheckBox.setVisibility(if (screen.isRemoveMode) View.VISIBLE else View.INVISIBLE)
        vCheckBox.setChecked(screen.removeList.contains(this))
    }
}
