package ru.brinetia.ktotam.controllers.push

import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.RemoteMessage
import com.sup.dev.java.libs.debug.err
import com.sup.dev.java.libs.debug.info

import ru.brinetia.ktotam.app.Constants

/**
 * The FCM side of the pushes (ForkJPush is the JPush one). The token travels with the login,
 * activation and logout requests, so there is nothing to send when it changes.
 */
object ControllerPushGoogle {

    private var token: String? = null

    /**
     * Null until Firebase has issued a token; callers poll it.
     */
    val tokenNow: String?
        get() = token

    /**
     * Safe to call again: it only reads the current token, which also starts its fetch.
     */
    fun init() {
        onTokenRefresh()
    }

    fun onTokenRefresh() {
        try {
            val t = FirebaseInstanceId.getInstance().token
            if (t != null) token = t
            info("XPush", "FCM token [$token]")
        } catch (e: Exception) {
            err(e)
        }
    }

    fun onPush(remoteMessage: RemoteMessage) {
        ControllerPush.onPush(remoteMessage.data, tokenNow, Constants.PUSH_SERVICE_CODE_FCM)
    }
}
