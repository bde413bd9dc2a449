/*
 * Hosts a swipeable pager of live video, with one CardVideo per device, and ties playback to the
 * screen's lifecycle. Each lifecycle step and each page change sets isStop as needed and then
 * calls adapter.updateAll, which rebinds the cards. Each card then decides for itself whether to
 * play or to show a preview. The window is kept awake from construction until onDestroy.
 */
package ru.brinetia.ktotam.screens.video

import android.app.Activity
import android.content.res.Configuration
import android.os.Build
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager

import com.sup.dev.android.libs.screens.Screen
import com.sup.dev.android.libs.screens.navigator.Navigator
import com.sup.dev.android.views.support.adapters.pager.PagerCardOnlineAdapter
import com.sup.dev.java.tools.ToolsCollections

import java.util.ArrayList

import ru.brinetia.ktotam.R
import ru.brinetia.ktotam.model.entities.MDevice
import ru.brinetia.ktotam.screens._views.player.video_control_view.VideoControlView

class ScreenVideo(
    val device: MDevice,
    val devices: ArrayList<MDevice>
) : Screen(R.layout.screen_video) {

    companion object {

        /**
         * Removes every open ScreenVideo from the navigator.
         */
        fun removeAll() {
            Navigator.removeAll(ScreenVideo::class)
        }

    }

    var isStop = false

    /**
     * These lookups run before the init block uses them, because Kotlin runs property initializers
     * and init blocks in source order.
     */
    val toolbar = findViewById<Toolbar>(R.id.vToolbar)
    val videoControlView = findViewById<VideoControlView>(R.id.controls_view)
    val pager = findViewById<ViewPager>(R.id.pager)
    val titleView = findViewById<TextView>(R.id.title)
    val adapter = PagerCardOnlineAdapter()

    init {
        disableNavigation()

        for (device in devices) {
            device.isMute = true
            adapter.add(CardVideo(device, this))
        }
        // With exactly two devices the cards are added a second time, so the pager holds four
        // pages, such as A, B, A, B.
        if (devices.size == 2) for (device in devices) adapter.add(CardVideo(device, this))

        (context as Activity).window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            (toolbar.parent as ViewGroup).removeView(toolbar)
            (findViewById<ViewGroup>(R.id.linear_container)).addView(toolbar, 0)
            findViewById<View>(R.id.space).visibility = View.GONE
        }

        // Touches on the toolbar are passed to the controls as coordinates; returning false leaves
        // the event unconsumed.
        toolbar.setOnTouchListener { view: View, motionEvent: MotionEvent ->
            videoControlView.onScreenTouch(motionEvent.x, motionEvent.y)
            false
        }

        pager.adapter = adapter
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {

            override fun onPageSelected(i: Int) {
                adapter.updateAll()
            }

        })

        // Opens on the tapped device, taking its index in devices and offsetting it by the
        // adapter's center, so the second device lands on center plus 1.
        pager.currentItem = adapter.center + ToolsCollections.indexOf(devices) { it.id == device.id }

    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    override fun onPause() {
        super.onPause()

        videoControlView.stop()
        isStop = true
        adapter.updateAll()
    }

    override fun onDestroy() {
        super.onDestroy()

        isStop = true
        adapter.updateAll()
        (context as Activity).window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

    }

    override fun onResume() {
        super.onResume()

        isStop = false
        adapter.updateAll()
    }

}
