/*
 * Shows the archive's day groups as a grid of cards and runs a multi-select remove mode over them.
 * reload fetches the groups and rebuilds the adapter. The cards read the shared cash and
 * removeList and report their clicks back here. Remove mode starts when a card is selected and
 * swaps the toolbar for the remove bar. It ends on back, a long click, cancel or a finished
 * delete. A delete posts removal events that this screen receives itself, which clears the cache
 * and reloads the list.
 */
package ru.brinetia.ktotam.screens.archive.folders

import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ProgressBar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.sup.dev.android.libs.screens.Screen
import com.sup.dev.android.libs.screens.navigator.Navigator
import com.sup.dev.android.models.EventConfigurationChanged
import com.sup.dev.android.tools.ToolsAndroid
import com.sup.dev.android.tools.ToolsToast
import com.sup.dev.android.tools.ToolsView
import com.sup.dev.android.views.splash.SplashAlert
import com.sup.dev.android.views.support.adapters.recycler_view.RecyclerCardAdapter
import com.sup.dev.java.libs.debug.err
import com.sup.dev.java.libs.eventBus.EventBus
import ru.brinetia.ktotam.R
import ru.brinetia.ktotam.controllers.archive.ControllerArchive
import ru.brinetia.ktotam.model.entities.SnapshotEntity
import ru.brinetia.ktotam.model.events.EventSnapshotRemove
import ru.brinetia.ktotam.screens.archive.day.ScreenArchiveDay

class ScreenArchiveFolders : Screen(R.layout.screen_archive_folders) {

    /**
     * Preview snapshot per day group id. Cards fill it on their first bind, and every
     * EventSnapshotRemove empties it so the previews are fetched again.
     */
    val cash = HashMap<String, SnapshotEntity>()
    private val adapter = RecyclerCardAdapter()
    private var removeMode = false
    /**
     * Cards selected for deletion. The list is cleared whenever remove mode turns off.
     */
    val removeList = ArrayList<CardArchiveFolders>()

    /**
     * Property initializers run in declaration order before init, so these views are ready when
     * init wires them.
     */
    private val rvFolders:RecyclerView = findViewById(R.id.vRecycler)
    private val vLoading:ProgressBar = findViewById(R.id.vLoading)
    private val vSelectAll:CheckBox = findViewById(R.id.vSelectAll)
    private val vRemove:Button = findViewById(R.id.vRemove)
    private val vRemoveContainer:View = findViewById(R.id.vRemoveContainer)
    private val vToolbar:View = findViewById(R.id.vToolbar)
    private val vTextEmpty:View = findViewById(R.id.vTextEmpty)

    /**
     * Each snapshot removal drops all cached previews and reloads the list. A configuration change
     * only recomputes the column count.
     */
    private val eventBus = EventBus
            .subscribe(EventSnapshotRemove::class) {
                cash.clear()
                reload()
            }
            .subscribe(EventConfigurationChanged::class){
                updateLayoutManager()
            }

    init {
        setHasToolbarBackIcon(false)
        vTextEmpty.visibility = View.GONE

        vSelectAll.setOnClickListener {
            removeList.clear()
            // Select all replaces the selection with every card in the adapter, and unchecking it
            // leaves the selection empty.
            if (vSelectAll.isChecked) removeList.addAll(adapter.get(CardArchiveFolders::class))
            updateCardsCheckboxes()
        }

        vRemove.setOnClickListener {
            // With nothing selected the button reads cancel and just leaves remove mode. Otherwise
            // a confirmation dialog picks singular or plural text from the selection count.
            if (removeList.isEmpty()) setRemoveMode(false)
            else {
                val title = if (removeList.size == 1) R.string.archive_remove_accept_one else R.string.archive_remove_accept_many
                SplashAlert()
                        .setText(title)
                        .setOnCancel(R.string.app_cancel)
                        .setOnEnter(R.string.app_delete) { onDeleteClicked() }
                        .asDialogShow()
            }
        }

        rvFolders.adapter = adapter
        updateLayoutManager()
        updateRemoveMode()
        reload()

    }

    private fun updateLayoutManager() {
        // Four columns in landscape, two in portrait.
        rvFolders.layoutManager = GridLayoutManager(context, if(ToolsAndroid.isScreenLandscape()) 4 else 2)
    }

    fun updateRemoveMode(){
        if (removeMode) {
            vRemoveContainer.visibility = View.VISIBLE
            vToolbar.visibility = View.INVISIBLE
        } else {
            // Leaving remove mode discards the selection and unchecks select all.
            removeList.clear()
            vRemoveContainer.visibility = View.GONE
            vToolbar.visibility = View.VISIBLE
            vSelectAll.isChecked = false
        }
    }

    internal fun setRemoveMode(removeMode: Boolean) {
        // No-op when unchanged, so further selections in remove mode don't redo the view updates.
        if (this.removeMode == removeMode) return
        this.removeMode = removeMode
        updateCardsCheckboxes()
        updateRemoveMode()
    }

    override fun onBackPressed(): Boolean {
        if(removeMode){
            setRemoveMode(false)
            return true
        }else {
            return super.onBackPressed()
        }
    }

    fun onCardClicked(cardArchiveFolders: CardArchiveFolders) {
        if (removeMode) onCardRemoveClicked(cardArchiveFolders)
        else Navigator.to(ScreenArchiveDay(cardArchiveFolders.dayGroup.id, cardArchiveFolders.dayGroup.formatedDate()))
    }

    fun onCardLongClick(cardArchiveFolders: CardArchiveFolders) {
        // In remove mode a long click exits it. Otherwise it selects the card, which also turns
        // remove mode on.
        if (removeMode) setRemoveMode(false)
        else onCardRemoveClicked(cardArchiveFolders)
    }

    private fun onCardRemoveClicked(cardArchiveFolders: CardArchiveFolders) {
        if (removeList.contains(cardArchiveFolders)) {
            removeList.remove(cardArchiveFolders)
            cardArchiveFolders.updateCheckBox()
        } else {
            removeList.add(cardArchiveFolders)
            setRemoveMode(true)
            cardArchiveFolders.update()
        }
        // Select all stays checked only when every adapter item is selected, for example 3 of 3
        // cards.
        vSelectAll.isChecked = removeList.size == adapter.size()
        // The button offers cancel while nothing is selected, matching its click handler.
        vRemove.setText(if (removeList.isEmpty()) R.string.app_cancel else R.string.app_remove)
    }

    private fun updateCardsCheckboxes(){
        vRemove.setText(if (removeList.isEmpty()) R.string.app_cancel else R.string.app_remove)
        adapter.get(CardArchiveFolders::class).forEach { it.updateCheckBox() }
    }

    private fun reload() {
        ControllerArchive.clearIfNeed()
        vLoading.visibility = View.VISIBLE
        // The adapter is cleared here and again in the callback, so overlapping reloads from init
        // and onResume don't both leave their cards in the list.
        adapter.clear()
        ControllerArchive.getDayGroups(onComplete={list ->
            vLoading.visibility = View.INVISIBLE
            adapter.clear()
            list.forEach { adapter.add(CardArchiveFolders(this, it)) }
            vTextEmpty.visibility = if (adapter.isEmpty) View.VISIBLE else View.GONE
        }, onError={
            err(it)
            vLoading.visibility = View.INVISIBLE
            ToolsToast.show(R.string.archive_error_get_list_day_group)

        })
    }

    override fun onResume() {
        super.onResume()
        reload()
    }

    fun onDeleteClicked() {
        val progress = ToolsView.showProgressDialog()
        val dayGroupsIds = ArrayList<String>()
        // The ids are copied before the async delete, because setRemoveMode(false) on success
        // clears removeList.
        removeList.forEach { dayGroupsIds.add(it.dayGroup.id) }
        // One event is posted per deleted id, and each one reaches this screen's own subscription.
        // Deleting three day groups therefore clears the cache and reloads three times.
        ControllerArchive.deleteDayGroups(dayGroupIds = dayGroupsIds, onComplete={
            progress.hide()
            setRemoveMode(false)
            dayGroupsIds.forEach { EventBus.post(EventSnapshotRemove(it)) }
        }, onError={
            err(it)
            progress.hide()
            ToolsToast.show(R.string.archive_error_delete_day_group)
        })
    }

    fun isRemoveMode() = removeMode

}
