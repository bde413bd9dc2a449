package ru.brinetia.ktotam

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import ru.brinetia.ktotam.app.AppActivity
import ru.brinetia.ktotam.app.Constants
import stubs.server.Main
import java.io.File
import java.util.concurrent.TimeUnit

/** The host's part of a run: the stand-in servers on 127.0.0.1, the app's Application and AppActivity under Robolectric. */
object AppHost {

    /** Starts the stand-in servers and points the app's server settings at them (after App.onCreate has set its own). */
    fun startServers(): Main {
        val server = Main.start(0, 0)
        RuntimeEnvironment.getApplication()
        // FileProvider keeps the roots of the first test's folders for the whole run; each test has folders of its own.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        Constants.SERVER = server.url()
        Constants.PUSH_SERVER = server.url()
        return server
    }

    /** The lifecycle of the AppActivity that startApp made last. */
    lateinit var lifecycle: ActivityController<AppActivity>

    fun startApp(): AppActivity = Robolectric.buildActivity(AppActivity::class.java).setup().also { lifecycle = it }.get()

    /** Lets the app's background requests come back and runs what they post to the main thread. */
    fun idle(millis: Long = 3000, until: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
            if (until()) return
            Thread.sleep(50)
        }
    }

    fun texts(activity: Activity): List<String> = ArrayList<String>().also { collect(activity.window.decorView, it) }

    private fun collect(view: View, out: MutableList<String>) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) out.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i), out)
    }

    fun screenshot(activity: Activity, file: File) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(maxOf(root.width, 1), maxOf(root.height, 1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
