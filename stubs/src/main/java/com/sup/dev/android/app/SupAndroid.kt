// Stand-in for com.sup.dev's SupAndroid: the app context, the current activity and the library's shared texts.
package com.sup.dev.android.app

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.view.View
import androidx.core.content.ContextCompat
import com.sup.dev.android.models.EventBluetoothScoStateChanged
import com.sup.dev.java.libs.eventBus.EventBus

object SupAndroid {

    var appContext: Context? = null
    /** The current activity; Screens and Splashes are built with it. */
    var activity: Activity? = null
    var activityIsDestroy = false
    /** The application id given to init (e.g. the FileProvider authority prefix). */
    var appId = ""

    var TEXT_ERROR_NETWORK = "Network error"
    var TEXT_APP_RETRY = "Retry"
    var TEXT_ERROR_NO_CONTACTS = "No contacts found"

    /** mainActivityClass is a setting of the original; nothing here reads it. */
    fun init(appContext: Context, appId: String, mainActivityClass: Class<out Activity>) {
        this.appContext = appContext
        this.appId = appId
        // Bluetooth headset audio (SCO) coming and going reaches the app as an EventBus event.
        ContextCompat.registerReceiver(appContext, object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED)
                EventBus.post(EventBluetoothScoStateChanged(state == AudioManager.SCO_AUDIO_STATE_CONNECTED))
            }
        }, IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    /** In a layout editor preview there is no init: take the context from the view. */
    fun initEditMode(view: View) {
        if (view.isInEditMode) appContext = view.context
    }
}
