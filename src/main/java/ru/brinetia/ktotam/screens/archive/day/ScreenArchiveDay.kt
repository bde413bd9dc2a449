/*
 * Lists the snapshots of one day group in a grid and adds a multi-select remove mode. reload asks
 * ControllerArchive for the snapshots and wraps each one in a CardArchiveDay, and the cards report
 * taps back through onCardClicked and onCardLongClick. removeList holds the selected cards, and
 * removeMode switches between the toolbar and the remove bar; mode changes go through
 * setRemoveMode so that the cards and bars refresh together. After a successful delete, one
 * EventSnapshotRemove is posted per id, and each matching card removes itself.
 */
package ru.brinetia.ktotam.screens.archive.day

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
import ru.brinetia.ktotam.model.events.EventSnapshotRemove
import ru.brinetia.ktotam.screens.archive.views.ScreenArchiveView

class ScreenArchiveDay(val dayGroupId: String, val title: String) : Screen(R.layout.screen_archive_folders) {

    val adapter = RecyclerCardAdapter()
    val removeList = ArrayList<CardArchiveDay>()

    private val rvFolders = findViewById<RecyclerView>(R.id.vRecycler)
    private val vLoading = findViewById<ProgressBar>(R.id.vLoading)
    private val vSelectAll = findViewById<CheckBox>(R.id.vSelectAll)
    private val vRemove = findViewById<Button>(R.id.vRemove)
    private val vRemoveContainer = findViewById<View>(R.id.vRemoveContainer)
    private val vToolbar = findViewById<View>(R.id.vToolbar)
    private val vTextEmpty = findViewById<View>(R.id.vTextEmpty)

    /**
     * Read from outside only through isRemoveMode; change it with setRemoveMode so the UI stays in
     * step.
     */
    private var removeMode = false

    val isRemoveMode: Boolean
        get() = removeMode

    private val eventBus = EventBus.subscribe(EventConfigurationChanged::class) {
        updateLayoutManager()
    }

    private fun updateLayoutManager() {
        // Six columns in landscape, three in portrait; this runs again on every configuration
        // change.
        val spanCount = if (ToolsAndroid.isScreenLandscape()) 6 else 3
        rvFolders.layoutManager = GridLayoutManager(context, spanCount)
    }

    init {
        this.setTitle(title)

        vSelectAll.setOnClickListener {
            // Select-all rebuilds the selection: unchecking empties removeList but leaves remove
            // mode on.
            removeList.clear()

            if (vSelectAll.isChecked) {
                removeList.addAll(adapter.get(CardArchiveDay::class))
            }

            updateCardsCheckboxes()
        }

        vRemove.setOnClickListener {
            // With nothing selected the button reads cancel (see updateCardsCheckboxes), so
            // pressing it just leaves remove mode.
            if (removeList.isEmpty()) {
                setRemoveMode(false)
                return@setOnClickListener
            }

            val message = if (removeList.size == 1) R.string.archive_remove_accept_one else R.string.archive_remove_accept_many
            SplashAlert()
                    .setText(message)
                    .setOnCancel(R.string.app_cancel)
                    .setOnEnter(R.string.app_delete) { this.onDeleteClicked() }
                    .asDialogShow()

        }

        rvFolders.adapter = adapter
        updateLayoutManager()
        // removeMode starts false, so this hides the remove bar and clears any selection before
        // the first load.
        updateRemoveMode()
        reload()
    }

    fun updateRemoveMode() {
        if (removeMode) {
            vRemoveContainer.visibility = View.VISIBLE
            vToolbar.visibility = View.INVISIBLE
        } else {
            // Leaving remove mode drops the whole selection.
            removeList.clear()
            vRemoveContainer.visibility = View.GONE
            vToolbar.visibility = View.VISIBLE
            vSelectAll.isChecked = false
        }
    }

    internal fun setRemoveMode(removeMode: Boolean) {
        // Repeated calls with the same value skip the refresh.
        if (this.removeMode == removeMode) return

        this.removeMode = removeMode

        updateCardsCheckboxes()
        updateRemoveMode()
    }

    override fun onBackPressed(): Boolean {
        // Back first leaves remove mode and consumes the press; a second back goes to the default
        // handling.
        if (removeMode) {
            setRemoveMode(false)
            return true
        }
        return super.onBackPressed()
    }

    fun onCardClicked(cardArchiveDay: CardArchiveDay) {
        if (removeMode)
            onCardRemoveClicked(cardArchiveDay)
        else
            Navigator.to(ScreenArchiveView(dayGroupId, cardArchiveDay.snapshot.id))
    }

    fun onCardLongClick(cardArchiveDay: CardArchiveDay) {
        // A long press in remove mode leaves it; otherwise it selects the card, which turns remove
        // mode on.
        if (removeMode)
            setRemoveMode(false)
        else
            onCardRemoveClicked(cardArchiveDay)
    }

    private fun onCardRemoveClicked(cardArchiveDay: CardArchiveDay) {
        val contains = removeList.contains(cardArchiveDay)

        // Deselecting only redraws this card's checkbox, while selecting may enter remove mode,
        // which refreshes all cards, and then rebinds this card.
        if (contains) {
            removeList.remove(cardArchiveDay)
            cardArchiveDay.updateCheckBox()
        } else {
            removeList.add(cardArchiveDay)
            setRemoveMode(true)
            cardArchiveDay.update()
        }

        // For example, 3 selected out of 3 cards ticks select-all; deselecting the last card keeps
        // remove mode, but the button switches to cancel.
        vSelectAll.isChecked = removeList.size == adapter.size()
        val buttonText = if (removeList.isEmpty()) R.string.app_cancel else R.string.app_remove
        vRemove.setText(buttonText)
    }

    private fun updateCardsCheckboxes() {
        val removeButtonText = if (removeList.isEmpty()) R.string.app_cancel else R.string.app_remove
        vRemove.setText(removeButtonText)

        for (day in adapter.get(CardArchiveDay::class)) day.updateCheckBox()
    }

    private fun reload() {
        vLoading.visibility = View.VISIBLE
        // Clearing before the request keeps a repeated reload from duplicating cards.
        adapter.clear()
        ControllerArchive.getSnapshots(dayGroupId, { snapshots ->
            run {
                vLoading.visibility = View.INVISIBLE
                for (snapshot in snapshots) adapter.add(CardArchiveDay(this, snapshot))
                vTextEmpty.visibility = if (adapter.isEmpty) View.VISIBLE else View.GONE
                // An empty day shows the empty text and then goes through back handling, which
                // leaves remove mode first if it is on.
                if (adapter.isEmpty) onBackPressed()
            }
        }, {
            vLoading.visibility = View.INVISIBLE
            ToolsToast.show(R.string.archive_error_get_list_snapshot)
        })
    }

    fun onDeleteClicked() {
        val progress = ToolsView.showProgressDialog()

        val ids = ArrayList<String>()
        // The ids are copied first because setRemoveMode(false) in the success callback clears
        // removeList.
        for (day in removeList) ids.add(day.snapshot.id)

        ControllerArchive.deleteSnapshots(dayGroupId, ids, {
            progress.hide()
            setRemoveMode(false)
            // The events are posted after leaving remove mode; each matching card removes itself,
            // and the last one closes the screen.
            for (id in ids) EventBus.post(EventSnapshotRemove(id))
        }, { e ->
            err(e)
            // On failure the selection and remove mode stay as they were, so the user can retry.
            progress.hide()
            ToolsToast.show(R.string.archive_error_delete_snapshot)
        })
    }
}
