/*
 * Logs an error text to Firebase Crashlytics only when App.isRelease() is false, printing any
 * Crashlytics exception through Debug.logPrint instead of throwing.
 */
package ru.brinetia.ktotam.controllers

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.sup.dev.java.libs.debug.Debug

import ru.brinetia.ktotam.app.App

object ControllerCrashlytics {

    @JvmStatic
    fun sendError(text: String?) {
        if (App.isRelease()) return
        try {
            val crashlytics = FirebaseCrashlytics.getInstance()
            crashlytics.log("Error message: $text")
        } catch (e: Exception) {
            Debug.logPrint(e)
        }
    }

}
