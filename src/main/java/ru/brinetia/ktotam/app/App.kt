/*
 * Sets up the application process once at startup, but skips all setup in any process whose name
 * contains "pushcore". In other processes it configures the SupAndroid framework and preference
 * storage first, then cookies, Firebase, push, SIP settings and the archive. Last, it deletes the
 * shared cache folder. The companion object holds widget-mode flags that AppActivity reads and
 * clears.
 */
package ru.brinetia.ktotam.app

import android.app.Application
import android.content.Context
import android.os.StrictMode

import androidx.multidex.MultiDex

import com.dev.support.BewardSip
import com.dev.support.settings.ControllerSipSettings
import com.google.firebase.FirebaseApp
import com.sup.dev.android.app.SupAndroid
import com.sup.dev.android.libs.http.ToolsHttpCookieAndroid
import com.sup.dev.android.tools.ToolsAndroid
import com.sup.dev.android.tools.ToolsStorage
import com.sup.dev.android.views.views.ViewCircleImage
import com.sup.dev.java.tools.ToolsFiles

import java.io.File

import ru.brinetia.ktotam.R
import ru.brinetia.ktotam.app.migrator.MigratorHttpCookies
import ru.brinetia.ktotam.controllers.archive.ControllerArchive
import ru.brinetia.ktotam.controllers.push.ControllerPush
import ru.brinetia.ktotam.controllers.push.ControllerPushGoogle
import ru.brinetia.ktotam.screens.splash.ScreenPrivatePolicy

class App : Application() {

    private val SHARE_FOLDER = "/sup_share_cash"

    /**
     * The path is built on every read from SupAndroid.appContext, so it only works once that
     * context is set. Both !! throw if the context or externalCacheDir is null; externalCacheDir
     * is null when external storage is unavailable.
     */
    private val cashRoot: String get () {
        return SupAndroid.appContext!!.externalCacheDir!!.absolutePath + SHARE_FOLDER
    }

    override fun onCreate() {
        super.onCreate()

        // The push service process needs no app initialization
        val processName = ToolsAndroid.getProcessName()
        // The !! throws if getProcessName returns null.
        if (processName!!.contains("pushcore")) {
            return
        }

        ViewCircleImage.SQUARE_GLOBAL_MODE = false

        Fork.init()

        SupAndroid.init(applicationContext, "ru.brinetia.ktotam", AppActivity::class.java)
        ToolsStorage.init("APP_PREF_" + this.applicationContext.packageName)

        MigratorHttpCookies.migrate()
        ToolsHttpCookieAndroid.init()

        FirebaseApp.initializeApp(applicationContext)

        // ControllerPush starts only after the privacy flag has been stored as true; on a first
        // launch the default false skips it. ControllerPushGoogle starts in every case.
        if (ToolsStorage.getBoolean(ScreenPrivatePolicy.KEY_PRIVACY_SHOW, false))
            ControllerPush.init()
        ControllerPushGoogle.init()

        BewardSip.init(false, 30, com.dev.sip.Constants.Transport.UDP)
        ControllerSipSettings.init(R.string.doors_main_door, R.string.doors_second_door, R.string.doors_light, R.string.app_error_mic)

        ControllerArchive.init()

        // The builder has no checks enabled, so this installs an empty VM policy in place of any
        // earlier one.
        val builder = StrictMode.VmPolicy.Builder()
        StrictMode.setVmPolicy(builder.build())

        // The shared cache folder is deleted on every non-push start, so files left there never
        // outlive a process restart.
        ToolsFiles.delete(File(cashRoot))
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // MultiDex.install runs after super.attachBaseContext, because it needs the base context
        // attached.
        MultiDex.install(this)
    }

    companion object {

        /**
         * AppActivity.onStop checks this flag, resets it to false and finishes the activity.
         */
        var WIDGETS_MODE: Boolean = false
        var WIDGETS_MODE_WIDGET_ID = 0

        fun isRelease(): Boolean
            = !ToolsAndroid.isDebug()
    }

}
