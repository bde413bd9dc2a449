package ru.brinetia.ktotam

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import android.os.Environment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

/**
 * The start (README "Run"): the stand-in servers, then the app under Robolectric, its host. Leaves a PNG of the screen
 * (app/target/start.png) and prints the texts it shows. Not a test: run it with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
class Start {
    @Test
    fun start() {
        // The phone's storage is there before the app's process starts (App.onCreate cleans the archive).
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val server = AppHost.startServers()
        println("stand-in servers: " + server.url() + ", SIP on 127.0.0.1:" + server.sipPort)
        val activity = AppHost.startApp()
        AppHost.idle(System.getProperty("start.seconds", "5").toLong() * 1000)
        AppHost.screenshot(activity, File("target/start.png"))
        println("screen texts: " + AppHost.texts(activity))
        server.stop()
    }
}
