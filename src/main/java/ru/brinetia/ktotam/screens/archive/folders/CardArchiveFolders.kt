/*
 * Shows one day group as a grid card, with a date label over a preview image and a selection
 * checkbox. Clicks and long clicks go to the owning screen, which either opens the day or toggles
 * the card's selection. The checkbox state is not kept on the card: updateCheckBox reads it back
 * from the screen's removeList and remove mode. The preview comes from the screen's shared cash
 * map. On the first bind the card fetches the day's snapshots and keeps the first one there.
 */
package ru.brinetia.ktotam.screens.archive.folders

import android.graphics.Color
import android.os.Build
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import com.sup.dev.android.libs.image_loader.ImageLoaderFile
import com.sup.dev.android.tools.ToolsResources
import com.sup.dev.android.views.cards.Card
import com.sup.dev.java.libs.debug.err
import ru.brinetia.ktotam.R
import ru.brinetia.ktotam.controllers.archive.ControllerArchive
import ru.brinetia.ktotam.model.entities.DayGroupEntity

class CardArchiveFolders(val screen: ScreenArchiveFolders, val dayGroup : DayGroupEntity): Card(R.layout.screen_archive_folders_card_day) {

    /**
     * Square crop edge in pixels, chosen once per card by API level: 512 on Lollipop and later,
     * otherwise the truncated float value.
     */
    private val cropSize = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 512 else 341.33334f.toInt()

    override fun bindView(view: View) {

        val vTouch:View = view.findViewById(R.id.vTouch)
        val vTextView:TextView = view.findViewById(R.id.vTextView)
        val vImageView:ImageView = view.findViewById(R.id.vImageView)
        val vCheckBox:CheckBox = view.findViewById(R.id.vCheckBox)

        vTextView.setBackgroundColor(Color.BLACK)
        // An alpha of 150 out of 255 leaves the black label background partly see-through over the
        // image.
        vTextView.background.alpha = 150

        vTextView.text = dayGroup.formatedDate()

        vTouch.setOnClickListener { screen.onCardClicked(this) }

        vCheckBox.setOnClickListener {
            // This flips the checked state back after the click's own toggle, so the box's final
            // state is left to the screen's handling of removeList.
            vCheckBox.isChecked = !vCheckBox.isChecked
            screen.onCardClicked(this)
        }

        vTouch.setOnLongClickListener { screen.onCardLongClick(this); true }

        val snapshotCash = screen.cash[dayGroup.id]
        // On a cache miss the placeholder shows while the snapshots load. An empty list caches
        // nothing, so every later bind of this day fetches again.
        if(snapshotCash == null){

            vImageView.setImageDrawable(ToolsResources.getDrawable(R.drawable.img_empty_photo))

            ControllerArchive.getSnapshots(dayGroup.id, onComplete={ list ->
                if (list.isNotEmpty()) {
                    val snapshot = list[0]
                    screen.cash[dayGroup.id] = snapshot
                    // A view rebound to another day meanwhile keeps that day's image.
                    if (getView() === view) ImageLoaderFile(snapshot.source).holder(R.drawable.img_empty_photo).crop(cropSize, cropSize).into(vImageView)
                }
            }, onError={
                err(it)
            })
        }else {
            ImageLoaderFile(snapshotCash.source).holder(R.drawable.img_empty_photo).crop(cropSize).into(vImageView)
        }

        updateCheckBox()
    }

    fun updateCheckBox(){
        val view: View? = getView()
        if (view != null) {
            val vCheckBox = view.findViewById<CheckBox>(R.id.vCheckBox)
            // INVISIBLE rather than GONE keeps the checkbox's layout space outside remove mode.
            vCheckBox.visibility = if (screen.isRemoveMode()) View.VISIBLE else View.INVISIBLE
            vCheckBox.isChecked = screen.removeList.contains(this)
        }
    }

}
