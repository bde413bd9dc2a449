package ru.brinetia.ktotam

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import android.os.Environment
import android.view.View
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowEnvironment
import ru.brinetia.ktotam.calls.Door
import ru.brinetia.ktotam.devices.Ui
import stubs.server.Main
import java.io.File

/**
 * The start (README "Run"): the stand-in servers, then the app under Robolectric, its host. Leaves a PNG of the screen
 * (app/target/start.png) and prints the texts it shows. Not a test: run it with -Dtest=Start.
 * README's example: with -Dstart.phone=P the resident P logs in first; with -Dstart.ring=MAC the door station MAC then
 * rings, the host hands its push to the app as Firebase would, and the resident answers, opens the first door and hangs up.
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
        val activity = System.getProperty("start.phone")?.let { Ui.login(it) } ?: AppHost.startApp()
        AppHost.idle(System.getProperty("start.seconds", "5").toLong() * 1000)
        AppHost.screenshot(activity, File("target/start.png"))
        println("screen texts: " + AppHost.texts(activity))
        System.getProperty("start.ring")?.let { call(server, it) }
        server.stop()
    }

    private fun call(server: Main, mac: String) {
        Door.markLog()
        Door.push(Door.ring(server, mac))
        val screen = Door.callScreen(10000) ?: return println("no call screen")
        AppHost.idle(10000) { screen.call?.sipCall != null }
        println("call screen texts: " + AppHost.texts(screen))
        val accept = screen.findViewById<View>(R.id.accept_layout)
        Door.swipe(accept, 5f, accept.width.toFloat())
        AppHost.idle(5000) { screen.call?.isCallStarted == true }
        screen.findViewById<View>(R.id.open_main).performClick()
        AppHost.idle(5000) { Door.logged("opened") }
        AppHost.screenshot(screen, File("target/call.png"))
        screen.findViewById<View>(R.id.vControlsCancel).performClick()
        AppHost.idle(5000) { Door.logged("ended") }
        Door.releaseCalls()
        AppHost.idle(3000) { Door.logged("unregistered") }
    }
}
