/*
 * Drives the incoming-call answer controls. Dragging the accept icon to the right end of its track
 * accepts, dragging the cancel icon to the left end rejects, and DPAD_CENTER on either icon does
 * the same. Two rows of three arrows flicker in a staggered green or red loop to hint the drag
 * direction. Accept and reject both go through onAccept or onCancel, which set callbackSent. Every
 * caller checks that flag first, so only the first decision reaches logicCallSip, and later
 * touches just pin the chosen icon at its end. release stops the arrow animations.
 */
package ru.brinetia.ktotam.screens.call

import android.animation.ValueAnimator
import android.view.KeyEvent
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.ImageView
import com.sup.dev.android.tools.ToolsAndroid
import com.sup.dev.android.tools.ToolsAnimator
import com.sup.dev.android.tools.ToolsResources
import com.sup.dev.android.tools.ToolsView
import com.sup.dev.android.views.views.ViewIcon
import com.sup.dev.java.tools.ToolsColor
import com.sup.dev.java.tools.ToolsMath
import ru.brinetia.ktotam.R

class LogicBell (
    val logicCallSip: RootLogicCallSip
){

    /**
     * Holds every animator made by createAnimation so release can cancel them.
     */
    private val animations = ArrayList<ValueAnimator>()

    private val vAcceptLayout : FrameLayout
    private val vCancelLayout : FrameLayout
    private val vAccept : ViewIcon
    private val vCancel : ViewIcon

    private val vArrow_left_1 : ImageView
    private val vArrow_left_2 : ImageView
    private val vArrow_left_3 : ImageView
    private val vArrow_right_1 : ImageView
    private val vArrow_right_2 : ImageView
    private val vArrow_right_3 : ImageView

    /**
     * True only while a drag that began on the accept icon is in progress.
     */
    private var acceptMove = false
    private var cancelMove = false
    /**
     * Set once by the first decision and never reset, so all later input is swallowed.
     */
    private var callbackSent = false
    private var accepted = false
    private var canceled = false

    init {
        vAcceptLayout = logicCallSip.vRoot.findViewById(R.id.accept_layout)!!
        vCancelLayout = logicCallSip.vRoot.findViewById(R.id.cancel_layout)!!
        vAccept = logicCallSip.vRoot.findViewById(R.id.accept)!!
        vCancel = logicCallSip.vRoot.findViewById(R.id.cancel)!!
        vArrow_left_1 = logicCallSip.vRoot.findViewById(R.id.arrow_left_1)!!
        vArrow_left_2 = logicCallSip.vRoot.findViewById(R.id.arrow_left_2)!!
        vArrow_left_3 = logicCallSip.vRoot.findViewById(R.id.arrow_left_3)!!
        vArrow_right_1 = logicCallSip.vRoot.findViewById(R.id.arrow_right_1)!!
        vArrow_right_2 = logicCallSip.vRoot.findViewById(R.id.arrow_right_2)!!
        vArrow_right_3 = logicCallSip.vRoot.findViewById(R.id.arrow_right_3)!!

        val cRed = ToolsResources.getColor(R.color.red_900)
        val cGreen = ToolsResources.getColor(R.color.green_900)

        // Faint variant of each colour that the arrows flicker from.
        val cRedThin = ToolsColor.setAlpha(90, cRed)
        val cGreenThin = ToolsColor.setAlpha(90, cGreen)

        val duration = 800

        // Phase offsets stagger the three arrows. With duration 800 and integer division the start
        // times are 800, 532 and 266 ms, so the arrows light up one after another.
        createAnimation(vArrow_left_1, cGreenThin, cGreen, duration).currentPlayTime = duration.toLong()
        createAnimation(vArrow_left_2, cGreenThin, cGreen, duration).currentPlayTime = (duration / 3 * 2).toLong()
        createAnimation(vArrow_left_3, cGreenThin, cGreen, duration).currentPlayTime = (duration / 3).toLong()

        createAnimation(vArrow_right_1, cRedThin, cRed, duration).currentPlayTime = duration.toLong()
        createAnimation(vArrow_right_2, cRedThin, cRed, duration).currentPlayTime = (duration / 3 * 2).toLong()
        createAnimation(vArrow_right_3, cRedThin, cRed, duration).currentPlayTime = (duration / 3).toLong()

        
        vAccept.setOnKeyListener { _, keyCode, keyEvent ->
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                // Goes through the same callbackSent gate as dragging, so a key press after a drag
                // decision does nothing.
                if (!callbackSent) onAccept()
                return@setOnKeyListener true
            } else return@setOnKeyListener false
        }
        vCancel.setOnKeyListener { _, keyCode, keyEvent ->
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                if (!callbackSent) onCancel()
                return@setOnKeyListener true
            } else return@setOnKeyListener false
        }


        vAcceptLayout.setOnTouchListener { view, event ->
            if (callbackSent) {
                // After a decision the accept icon is held at the far right, so no gesture can
                // slide it back.
                if (accepted) vAccept.x = vAcceptLayout.width.toFloat() - vAccept.width
                return@setOnTouchListener true
            }

            // Releasing the finger snaps the icon back to the start. After a decision this code is
            // never reached because of the early return.
            if (event.action == MotionEvent.ACTION_UP) {
                vAccept.x = 0f
            }

            // Any event that is not a drag move clears acceptMove. For ACTION_DOWN the check below
            // then sets it again, so the order of these two blocks matters.
            if (acceptMove && event.action == MotionEvent.ACTION_MOVE) {
                // Centres the icon under the finger: with a 100 px icon and the finger at x 300,
                // the icon moves to 250.
                var newX = event.x - vAccept.width / 2

                if (newX < 0) newX = 0f
                // With a 600 px track and a 100 px icon, reaching x 500 clamps the icon there and
                // accepts.
                if (newX >= vAcceptLayout.width - vAccept.width) {
                    newX = vAcceptLayout.width.toFloat() - vAccept.width
                    if (!callbackSent) onAccept()
                }

                vAccept.x = newX
            } else {
                acceptMove = false
            }
            if (event.action == MotionEvent.ACTION_DOWN) {
                // A drag starts only if the press lands inside the icon at its resting left
                // position.
                if (event.x >= 0 && event.y >= 0 && event.x <= vAccept.width && event.y <= vAccept.height) acceptMove = true
            }

            // Moves the event into the icon's own coordinates before forwarding it, so the icon
            // gets positions relative to its current left edge.
            event.offsetLocation(-vAccept.x, -vAccept.y)

            vAccept.dispatchTouchEvent(event)

            return@setOnTouchListener true
        }

        vCancelLayout.setOnTouchListener { view, event ->

            if (callbackSent) {
                if (canceled) vCancel.x = 0F
                return@setOnTouchListener true
            }

            // Resting x of the cancel icon at the right end of its track; drags are clamped so it
            // never goes past this point.
            val right = vCancelLayout.width - vCancel.width

            if (event.action == MotionEvent.ACTION_UP) {
                vCancel.x = right.toFloat()
            }

            if (cancelMove && event.action == MotionEvent.ACTION_MOVE) {
                var newX = event.x - vCancel.width / 2

                if (newX > right) newX = right.toFloat()
                // Mirror of the accept case: reaching x 0 or less rejects the call and pins the
                // icon at the left.
                if (newX <= 0) {
                    if (!callbackSent) onCancel()
                    newX = 0F
                }

                vCancel.x = newX
            } else {
                cancelMove = false
            }
            if (event.action == MotionEvent.ACTION_DOWN) {
                // The press must fall inside the icon's resting area at the right end, between
                // right and the layout width.
                if (event.x >= right && event.y >= 0 && event.x <= vCancelLayout.width && event.y <= vCancel.height) cancelMove = true
            }

            event.offsetLocation(-vCancel.x, -vCancel.y)

            vCancel.dispatchTouchEvent(event)

            return@setOnTouchListener true
        }


        // The icon side is 20% of the screen width in portrait or of the height in landscape,
        // capped at 96 dp. On a 1080 px portrait width that gives 216 px, unless 96 dp converts to
        // fewer pixels.
        val size = ToolsMath.min(
            (if (ToolsAndroid.isScreenPortrait()) ToolsAndroid.getScreenW() else ToolsAndroid.getScreenH()) / 100f * 20,
            ToolsView.dpToPx(96)
        )
        vAccept.layoutParams.width = size.toInt()
        vAccept.layoutParams.height = size.toInt()
        vCancel.layoutParams.width = size.toInt()
        vCancel.layoutParams.height = size.toInt()

    }

    /**
     * Registers the flicker animator so release can cancel it.
     */
    private fun createAnimation(view:ImageView, from: Int, to :Int, time : Int): ValueAnimator {
        val animator = ToolsAnimator.flickerFilter(view, from, to, time)
        animations.add(animator)
        return animator
    }


    private fun onAccept() {
        accepted = true
        // Setting callbackSent makes the touch and key handlers ignore all further input.
        callbackSent = true
        logicCallSip.onGuiAccept()
    }

    private fun onCancel() {
        canceled = true
        callbackSent = true
        logicCallSip.onGuiCancel()
    }

    /**
     * clearAnimation only clears view animations, so the ValueAnimators are cancelled separately
     * from the list.
     */
    fun release(){
        vArrow_left_1.clearAnimation()
        vArrow_left_2.clearAnimation()
        vArrow_left_3.clearAnimation()
        vArrow_right_1.clearAnimation()
        vArrow_right_2.clearAnimation()
        vArrow_right_3.clearAnimation()
        for (animator in animations) animator.cancel()
    }

}
