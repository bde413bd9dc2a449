/*
 * Builds the door-open buttons from the call's SIP door settings and routes taps to the onOpen
 * callback. When a second or third door is enabled, the main button stops opening a door and
 * instead toggles a row of per-door buttons. That row hides itself after 10 s, or on any touch
 * outside the open container. subscriptionHide holds the pending auto-hide and also marks the row
 * as shown. Until initDoors runs, show and hide do nothing.
 */
package ru.brinetia.ktotam.screens.call

import android.view.View
import com.dev.support.settings.SipDoor
import com.sup.dev.android.tools.ToolsView
import com.sup.dev.android.views.views.ViewIcon
import com.sup.dev.java.classes.Subscription
import com.sup.dev.java.tools.ToolsThreads
import ru.brinetia.ktotam.R
import ru.brinetia.ktotam.app.Constants

class LogicOpen(val logicCallSip: RootLogicCallSip, val view: View, val onOpen: (SipDoor) -> Unit) {

    /**
     * Row buttons open_1..open_3, always three entries after initDoors.
     */
    private var doors: Array<Door> = arrayOf()
    var mainDoor: Door? = null

    var multiDoor: Boolean = false
    /**
     * Non-null exactly while the row is shown, so the main button's click reads it to choose
     * between showing and hiding.
     */
    var subscriptionHide: Subscription? = null

    //
    //  Views
    //

    init {
        val vOpenContainer: View = view.findViewById(R.id.open_container)
        val vTouch: View = view.findViewById(R.id.touch)
        view.findViewById<View>(R.id.touch).setOnTouchListener { _, motionEvent ->
            val maps = ToolsView.viewPointAsScreenPoint(vTouch, motionEvent.x, motionEvent.y)
            // The touch point is mapped to screen coordinates so it can be hit-tested against the
            // open container.
            if (!ToolsView.checkHit(vOpenContainer, maps[0].toInt(), maps[1].toInt())) {
                hideButtons()
            }
            // Returning false leaves the touch for the views underneath.
            false
        }

    }

    fun initDoors() {
        // doors[0] drives both the main button and open_1. Throws if sipSettings is null or lists
        // fewer than three doors.
        val doorMain = logicCallSip.call.sipSettings!!.doors[0]
        mainDoor = Door(true, doorMain, view.findViewById<View>(R.id.open_main) as ViewIcon)
        doors = arrayOf(
                Door(false, logicCallSip.call.sipSettings!!.doors[0], view.findViewById<View>(R.id.open_1) as ViewIcon),
                Door(false, logicCallSip.call.sipSettings!!.doors[1], view.findViewById<View>(R.id.open_2) as ViewIcon),
                Door(false, logicCallSip.call.sipSettings!!.doors[2], view.findViewById<View>(R.id.open_3) as ViewIcon)
        )
        // Multi-door mode needs the second or third door enabled. The first alone keeps the main
        // button opening directly.
        multiDoor = doors[1].sipDoor.enabled || doors[2].sipDoor.enabled
    }

    //
    //  Buttons
    //

    fun hideButtons() {
        if (doors.size == 0) return
        subscriptionHide?.unsubscribe()
        subscriptionHide = null
        doors[0].hide()
        doors[1].hide()
        doors[2].hide()
    }

    fun showButtons() {
        if (doors.size == 0) return
        subscriptionHide?.unsubscribe()
        subscriptionHide = null
        doors[0].show()
        doors[1].show()
        doors[2].show()

        // Any earlier timer was cancelled above, so the 10 s countdown restarts on each show.
        subscriptionHide = ToolsThreads.main(10000) {
            subscriptionHide = null
            hideButtons()
        }
    }

    fun open(door: Door){
        door.flash()
        onOpen.invoke(door.sipDoor)
    }

    inner class Door(val main: Boolean, val sipDoor: SipDoor, val vOpen: ViewIcon) {

        private var subscriptionFlash: Subscription? = null

        init {
            // Only row buttons get a per-door icon. Disabled doors are GONE. Enabled row doors
            // start INVISIBLE until shown.
            if (!main) vOpen.setImageResource(Constants.OPEN_ICONS[sipDoor.iconPosition])
            if (!sipDoor.enabled) vOpen.visibility = View.GONE
            else if (!main) vOpen.visibility = View.INVISIBLE

            vOpen.setOnClickListener {
                // In multi-door mode the main button only toggles the row. Otherwise every button,
                // including main, opens its door.
                if (multiDoor && this == mainDoor) {
                    if (subscriptionHide == null) showButtons()
                    else hideButtons()
                } else open(this)
            }

        }

        fun flash() {
            subscriptionFlash?.unsubscribe()
            vOpen.setIconSelected(true)
            // The button stays highlighted and unclickable for 3 s, blocking repeated DTMF sends.
            // A new flash cancels the pending restore.
            vOpen.isClickable = false
            subscriptionFlash = ToolsThreads.main(3000) {
                vOpen.setIconSelected(false)
                vOpen.isClickable = true
            }
        }

        fun hide() {
            // Disabled doors are skipped so they stay GONE.
            if (sipDoor.enabled) ToolsView.toAlpha(vOpen)
        }

        fun show() {
            if (sipDoor.enabled) ToolsView.fromAlpha(vOpen)
        }
    }

}
