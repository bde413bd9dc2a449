/*
 * Shows a full-screen call over the lock screen for the call whose key arrives in the intent. It
 * hands the view and key handling to RootLogicCallSip. start() stores a one-shot callback that
 * onCreate runs once setup is done. Every exit path goes through release(), which the closed flag
 * limits to one run and which gives up audio focus, the logic and the call. Pause or stop
 * schedules that release 300 ms later, unless the activity resumes, the proximity sensor turned
 * the screen off, or it was created less than 1000 ms earlier.
 */
package ru.brinetia.ktotam.screens.call

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity

import com.sup.dev.android.app.SupAndroid
import com.sup.dev.android.tools.ToolsAndroid
import com.sup.dev.android.tools.ToolsIntent
import com.sup.dev.android.tools.ToolsMediaButton
import com.sup.dev.android.utils.UtilsProximity
import com.sup.dev.java.classes.Subscription
import com.sup.dev.java.libs.debug.err
import com.sup.dev.java.libs.debug.info
import com.sup.dev.java.tools.ToolsThreads

import ru.brinetia.ktotam.R
import ru.brinetia.ktotam.app.AppActivity
import ru.brinetia.ktotam.controllers.call.Call
import ru.brinetia.ktotam.controllers.call.ControllerCall

class ActivityCall : AppCompatActivity() {

    companion object {

        /**
         * Intent extra name that carries the call's Long key.
         */
        val CALL_KEY = "CALL_KEY"

        /**
         * Held in the companion so onCreate can reach it, and cleared after it is invoked once.
         */
        var onActivityStart: ((ActivityCall)->Unit)? = null

        fun start(callKey: Long, onActivityStart: (ActivityCall) -> Unit = {}) {
            ActivityCall.onActivityStart = onActivityStart
            ToolsAndroid.screenOn()
            // FLAG_ACTIVITY_NEW_TASK is required because the start comes from the application
            // context and not from an activity.
            ToolsIntent.startActivityFlag(SupAndroid.appContext!!, ActivityCall::class.java, Intent.FLAG_ACTIVITY_NEW_TASK, CALL_KEY, callKey)
        }

    }

    var call: Call? = null
    private var closed = false
    private var isPaused = false
    private var logicCallDial: RootLogicCallSip? = null
    /**
     * True for the first 1000 ms after onCreate, which blocks the delayed release that pause or
     * stop would schedule.
     */
    private var lockDestroyOnStop = true
    /**
     * Pending delayed release; cancelled on resume or replaced when a new one is scheduled.
     */
    private var releaseSubscription: Subscription? = null

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (intent == null) {
            ToolsIntent.startActivity(this, AppActivity::class.java);
            finish()
            return
        }

        if (call != null) {
            var callKey = intent.getLongExtra(CALL_KEY, -1)
            if (callKey != call?.callKey) {
                ToolsIntent.startActivity(this, AppActivity::class.java);
                finish()
                return
            }
        }

        ToolsAndroid.requestAudioFocus();
        setContentView(R.layout.activity_call_sip)
        window.addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                        WindowManager.LayoutParams.FLAG_FULLSCREEN)

        if(isFinishing) return

        // A missing extra gives -1; if ControllerCall has no call for that key, the activity
        // releases and closes at once.
        call = ControllerCall.getCall(intent.getLongExtra(CALL_KEY, -1))
        if(call == null) {
            releaseAndFinish();
            return
        }

        val root = findViewById<ViewGroup>(R.id.vCallScreenRoot)
        logicCallDial = RootLogicCallSip(root, call!!)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.navigationBarColor = Color.BLACK;
        }

        ToolsThreads.main(1000) {lockDestroyOnStop = false}

        onActivityStart?.invoke(this)
        onActivityStart = null
    }

    fun onCallAccepted() {
        if(closed || call == null || logicCallDial == null){
            // Skipped after release, or before onCreate has built the call and its logic.
            info("XCall Activity Call["+call?.callKey+"] CAN'T ACCEPT closed["+closed+"] call["+call+"] logicCallSip["+logicCallDial+"]")
            return
        }
        info("XCall Activity Call["+call?.callKey+"] accept")
        logicCallDial?.onCallAccepted(true)
    }

    fun onCallStarted() {
        if(closed || call == null )return
        logicCallDial?.onCallStarted()
    }

    fun releaseAndFinish(){
        release();
        super.finish();
    }

    /**
     * finish() below re-enters this class's finish override, and the closed flag makes that nested
     * call go straight to super.finish().
     */
    fun release(){
        if(closed) return
        closed = true
        info("XCall Activity release Call["+call?.callKey+"]")
        ToolsAndroid.releaseAudioFocus()
        if(logicCallDial != null) logicCallDial!!.release()
        if(call!= null) call!!.release()
        // call is cleared only when it is the call this intent names.
        if(call != null && call?.callKey == intent.getLongExtra(CALL_KEY, -1)){
            call = null
        }
        finish()
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        return try {
            super.dispatchTouchEvent(ev);
        } catch (e: NullPointerException) {
            err(e)
            false
        }
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // Key events go to the call logic first, and it returns true for the ones it consumes.
        return if (logicCallDial != null && logicCallDial!!.onKeyUp(keyCode, event)) true else super.onKeyUp(keyCode, event)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return if (logicCallDial != null && logicCallDial!!.onKeyDown(keyCode, event)) true else super.onKeyDown(keyCode, event)
    }

    override fun onBackPressed() {
        if(isFinishing) return
        super.onBackPressed()
        releaseAndFinish();
    }

    override fun onResume() {
        isPaused = false
        // Returning to the foreground cancels any pending delayed release.
        if(releaseSubscription != null) releaseSubscription!!.unsubscribe()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ToolsMediaButton.start(this)
        }
        super.onResume()
    }

    override fun onPause() {
        info("XCall Activity onPause Call["+call?.callKey+"]")
        super.onPause()
        // A screen turned off by the proximity sensor during a call is not treated as leaving the
        // activity.
        if(UtilsProximity.isScreenOffBySensor()) return
        isPaused = true
        if(releaseSubscription != null) releaseSubscription!!.unsubscribe()
        // After 300 ms the activity closes only if it is still paused, the screen is not off by
        // sensor, and the startup lock has ended.
        releaseSubscription = ToolsThreads.main(300) {
            if (!lockDestroyOnStop && isPaused && !UtilsProximity.isScreenOffBySensor()) releaseAndFinish()
        }
    }

    override fun onStop() {
        info("XCall Activity onStop Call["+call?.callKey+"]")
        super.onStop()
        if (UtilsProximity.isScreenOffBySensor()) return
        isPaused = true
        if(releaseSubscription != null) releaseSubscription!!.unsubscribe()
        releaseSubscription = ToolsThreads.main(300) {
            if (!lockDestroyOnStop && isPaused && !UtilsProximity.isScreenOffBySensor()) releaseAndFinish()
        }
    }

    override fun onDestroy() {
        info("XCall Activity onDestroy Call["+call?.callKey+"]")
        // Does nothing when release already ran.
        release()
        super.onDestroy()
    }

    override fun finish() {
        info("XCall Activity finish Call["+call?.callKey+"]")
        // Every finish request, including the one inside release, goes through the release path.
        releaseAndFinish()
    }

    fun startEarlyMedia() {
        if(isFinishing) return
        logicCallDial?.startEarlyMedia()
    }
}
