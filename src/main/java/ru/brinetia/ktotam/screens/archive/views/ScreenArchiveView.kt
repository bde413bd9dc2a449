/*
 * A full-screen viewer that pages through the snapshots of one day group, loaded from
 * ControllerArchive into a PagerCardAdapter of CardPage items. The share and delete buttons act on
 * the card at the pager's current position. On each page change, video is stopped, image zoom is
 * reset and the title is refreshed with that snapshot's time and device name. Deleting calls the
 * controller and then posts EventSnapshotRemove, which the cards handle themselves to leave the
 * adapter.
 */
package ru.brinetia.ktotam.screens.archive.views

import android.view.KeyEvent
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.sup.dev.android.libs.screens.Screen
import com.sup.dev.android.tools.ToolsIntent
import com.sup.dev.android.tools.ToolsPermission
import com.sup.dev.android.tools.ToolsToast
import com.sup.dev.android.tools.ToolsView
import com.sup.dev.android.views.splash.SplashAlert
import com.sup.dev.android.views.support.adapters.pager.PagerCardAdapter
import com.sup.dev.java.libs.debug.err
import com.sup.dev.java.libs.eventBus.EventBus
import java.io.File
import java.text.SimpleDateFormat
import ru.brinetia.ktotam.R
import ru.brinetia.ktotam.controllers.archive.ControllerArchive
import ru.brinetia.ktotam.model.entities.SnapshotEntity
import ru.brinetia.ktotam.model.events.EventSnapshotRemove
import ru.brinetia.ktotam.screens._views.ViewPinchImage

class ScreenArchiveView(
    val dayGroupId: String,
    var startId: String?
) : Screen(R.layout.screen_archive_view) {
    private val adapter = PagerCardAdapter()
    private val vPager = findViewById<ViewPager>(R.id.vPager)!!
    private val vLoading = findViewById<View>(R.id.vLoading)!!
    private val vShare = findViewById<View>(R.id.vShare)!!
    private val vRemove = findViewById<View>(R.id.vRemove)!!

    init {
        disableNavigation()
        vPager.adapter = adapter
        // Switching pages stops video and resets zoom on every page view the adapter holds, not
        // just the one left behind, before retitling.
        vPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageSelected(position: Int) {
                stop()
                resetZoom()
                updateTitle()
            }

        })

        vShare.setOnClickListener { shareFile((adapter[vPager.currentItem] as CardPage).item.source) }
        vRemove.setOnClickListener {
            SplashAlert()
                .setText(R.string.archive_remove_accept_one)
                .setOnCancel(R.string.app_cancel)
                .setOnEnter(R.string.app_delete) {
                    removeSnapshot(adapter[vPager.currentItem] as CardPage)
                }
                .asDialogShow()
        }

        // If the load callback has not filled the adapter yet, updateTitle does nothing here; the
        // callback calls it again.
        reload()
        updateTitle()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        val index = vPager.currentItem
        // Keys go to the current page's video only when that page's view is available; otherwise
        // the screen handles them.
        val view = adapter.getViewIfVisible(index)
        view ?: return super.onKeyDown(keyCode, event)
        if ((adapter[index] as CardPage).item.type == SnapshotEntity.Types.VIDEO) {
            val vVideo = view.findViewById<ViewVideo>(R.id.vVideo)!!
            if (vVideo.onKeyPressed(keyCode)) return true

        }

        return super.onKeyDown(keyCode, event)
    }

    fun shareFile(file: File) {
        // Sharing runs only after write permission is granted. A denied permission and a missing
        // app that can take the file each show their own toast.
        ToolsPermission.requestWritePermission({
            ToolsIntent.shareFile(file.absolutePath) {
                ToolsToast.show(R.string.app_error_appropriate_app)
            }
        }, {
            ToolsToast.show(R.string.app_error_permission_files)
        })
    }

    fun resetZoom() {
        for (v in adapter.views) {
            v.findViewById<ViewPinchImage>(R.id.vImage)?.reset()
        }
    }

    fun stop() {
        for (v in adapter.views) {
            v.findViewById<ViewVideo>(R.id.vVideo)?.stop()
        }
    }

    override fun onPause() {
        super.onPause()
        pause()
    }

    fun pause() {
        for (v in adapter.views) {
            v.findViewById<ViewVideo>(R.id.vVideo)?.pause()
        }
    }

    private fun updateTitle() {
        if (!adapter.isEmpty)
            setTitle(
                String.format(
                    "%s %s",
                    SimpleDateFormat("HH:mm:ss").format((adapter[vPager.currentItem] as CardPage).item.date.time),
                    (adapter[vPager.currentItem] as CardPage).item.deviceName
                )
            )
    }

    fun reload() {
        vLoading.visibility = View.VISIBLE
        // The adapter is cleared first, so a repeated reload does not append the same cards twice.
        adapter.clear()
        ControllerArchive.getSnapshots(dayGroupId, { items ->
            vLoading.visibility = View.INVISIBLE
            for (item in items) {
                adapter.add(CardPage(this, item))
                if (item.id == startId) {
                    vPager.setCurrentItem(adapter.size() - 1, false)
                    // startId is cleared once it is matched, so a later reload does not jump back
                    // to that snapshot.
                    startId = null
                }
            }
            // An empty day group leaves the screen at once.
            if (adapter.isEmpty) onBackPressed()
            updateTitle()
        }, {
            err(it)
            vLoading.visibility = View.INVISIBLE
            ToolsToast.show(R.string.archive_error_get_list_snapshot)
        })
    }

    fun removeSnapshot(card: CardPage) {
        val progress = ToolsView.showProgressDialog()
        // The card is not removed here: the posted event makes the matching CardPage remove
        // itself, which also closes the screen if it was the last card.
        ControllerArchive.deleteSnapshots(dayGroupId, arrayListOf(card.item.id), {
            progress.hide()
            ToolsToast.show(R.string.archive_delete_snapshot)
            EventBus.post(EventSnapshotRemove(card.item.id))
            updateTitle()
        }, {
            err(it)
            progress.hide()
            ToolsToast.show(R.string.archive_error_delete_snapshot)
        })
    }
}
