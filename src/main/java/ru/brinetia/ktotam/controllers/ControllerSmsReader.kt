package ru.brinetia.ktotam.controllers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.sup.dev.android.app.SupAndroid
import com.sup.dev.java.libs.debug.err
import com.sup.dev.java.libs.eventBus.EventBus

import ru.brinetia.ktotam.model.events.EventSmsReader

/**
 * Reads the login code with the SMS User Consent API: Play services broadcasts the consent intent
 * for the next incoming SMS, the user allows it, and the message returns to AppActivity as the
 * result of REQUEST_CODE.
 */
object ControllerSmsReader {

    const val REQUEST_CODE = 4002

    private var receiver: BroadcastReceiver? = null

    fun startSmsReader() {
        stopSmsReader()
        val context = SupAndroid.appContext!!
        val r = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val extras = intent.extras ?: return
                val status = extras.getParcelable<Status>(SmsRetriever.EXTRA_STATUS)
                if (status?.statusCode != CommonStatusCodes.SUCCESS) return
                val consent = extras.getParcelable<Intent>(SmsRetriever.EXTRA_CONSENT_INTENT) ?: return
                try {
                    SupAndroid.activity?.startActivityForResult(consent, REQUEST_CODE)
                } catch (e: Exception) {
                    err(e)
                }
            }
        }
        receiver = r
        ContextCompat.registerReceiver(context, r, IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION),
                SmsRetriever.SEND_PERMISSION, null, ContextCompat.RECEIVER_EXPORTED)
        // Without Play services the task fails; the code can still be typed by hand.
        try {
            SmsRetriever.getClient(context).startSmsUserConsent(null).addOnFailureListener { err(it) }
        } catch (e: Exception) {
            err(e)
        }
    }

    fun stopSmsReader() {
        val r = receiver ?: return
        receiver = null
        try {
            SupAndroid.appContext!!.unregisterReceiver(r)
        } catch (e: IllegalArgumentException) {
            err(e)
        }
    }

    /**
     * The data of the consent result: the first run of 4 to 6 digits of the message is the code.
     */
    fun processingSmsReader(data: Intent) {
        val message = data.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE) ?: return
        val code = Regex("(?<!\\d)\\d{4,6}(?!\\d)").find(message)?.value ?: return
        EventBus.post(EventSmsReader(code))
    }
}
