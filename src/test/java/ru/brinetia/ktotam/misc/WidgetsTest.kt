/*
 * Drives the door widgets through the shadow AppWidgetManager. A widget is created on the shadow
 * home screen, AppActivity is launched with the configure intent to choose doors, and the cells
 * are read from the view given by getViewFor. setUp starts the servers and signs in as the owner
 * of apartment 10, whose doors "Entrance 1" and "Yard gate" show as cards; tearDown stops the
 * servers. Helpers find a card by its vTitle text, read a cell's name and which of three coloured
 * backgrounds it shows, and count door-open lines in the server log after a mark. That way each
 * test asserts only what its own taps caused.
 */
package ru.brinetia.ktotam.misc

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.sup.dev.android.libs.screens.navigator.Navigator
import com.sup.dev.android.tools.ToolsStorage
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import ru.brinetia.ktotam.AppHost
import ru.brinetia.ktotam.R
import ru.brinetia.ktotam.app.App
import ru.brinetia.ktotam.app.AppActivity
import ru.brinetia.ktotam.app.Constants
import ru.brinetia.ktotam.misc.MiscHost.find
import ru.brinetia.ktotam.screens.widgets.ScreenWidgets
import ru.brinetia.ktotam.screens.widgets.WidgetDoors1x1
import ru.brinetia.ktotam.screens.widgets.WidgetDoors3x1
import ru.brinetia.ktotam.screens.widgets.WidgetDoors4x1
import stubs.server.Main
import java.net.URL

/** J55–J57: door widgets on Robolectric's home screen (its AppWidgetManager shadow); cell counts, open and error windows. */
@RunWith(RobolectricTestRunner::class)
class WidgetsTest {

    private lateinit var server: Main
    /**
     * Getters, so every use reads the current application and its AppWidgetManager shadow.
     */
    private val context get() = RuntimeEnvironment.getApplication()
    private val home get() = shadowOf(AppWidgetManager.getInstance(context))

    @Before
    fun setUp() {
        server = AppHost.startServers()
        MiscHost.signIn()
    }

    @After
    fun tearDown() = server.stop()

    /** The launcher places the widget and starts its configuration: AppActivity in widget mode, on the door list. */
    private fun configure(provider: Class<out AppWidgetProvider>): Pair<Int, ActivityController<AppActivity>> {
        // The returned id links the configure intent, the activity's result and every later
        // getViewFor call.
        val id = home.createWidget(provider, R.layout.widget_doors_1)
        val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(context, AppActivity::class.java)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        // setup() takes the activity through create, start and resume with EXTRA_APPWIDGET_ID in
        // its intent.
        val controller = Robolectric.buildActivity(AppActivity::class.java, intent).setup()
        // The "Entrance 1" card appearing means the door list has loaded.
        AppHost.idle(8000) { card(controller.get(), "Entrance 1") != null }
        return id to controller
    }

    /** A configured widget whose cells open [doors], the configuration activity gone. */
    private fun configured(provider: Class<out AppWidgetProvider>, vararg doors: String): Int {
        val (id, controller) = configure(provider)
        // The order of taps sets the cell order: the first door chosen goes to cell 0.
        for (door in doors) select(controller.get(), door)
        controller.get().findViewById<View>(R.id.vAdd).performClick()
        // Destroys the activity so the widget is then driven with no activity alive.
        controller.pause().stop().destroy()
        return id
    }

    /**
     * A card is the parent of its vTitle; the result is null while no shown title has that text.
     */
    private fun card(activity: Activity, door: String): View? =
            find(activity.window.decorView) { it.id == R.id.vTitle && it.isShown && (it as TextView).text.toString() == door }?.parent as View?

    private fun select(activity: Activity, door: String) {
        card(activity, door)!!.performClick()
        AppHost.idle(300)
    }

    /**
     * vNumber shows a card's place in the selection: "2" for the second door chosen, " " for one
     * not chosen.
     */
    private fun number(activity: Activity, door: String) = card(activity, door)!!.findViewById<TextView>(R.id.vNumber).text.toString()

    /**
     * Uses WidgetDoors1x1's id mapping for every provider, turning a cell index into the id of
     * that cell's root in the widget's view.
     */
    private fun cell(id: Int, cell: Int): View = home.getViewFor(id).findViewById(WidgetDoors1x1.getViewRootId(cell))

    private fun name(id: Int, cell: Int) = cell(id, cell).findViewById<TextView>(WidgetDoors1x1.getViewNameId(cell)).text.toString()

    /** Which of the three cell backgrounds is shown, told by its colour. */
    private fun background(id: Int, cell: Int): Int {
        // Expects a GradientDrawable with a solid colour; any other drawable fails the cast or the
        // !!.
        fun color(d: Drawable?) = (d as GradientDrawable).color!!.defaultColor
        val shown = color(cell(id, cell).findViewById<ImageView>(WidgetDoors1x1.getViewBackgroundId(cell)).drawable)
        // single() fails unless exactly one shape matches, so the three shapes must have distinct
        // colours.
        return listOf(R.drawable.shape_rect_corned_green, R.drawable.shape_rect_corned_red, R.drawable.shape_rect_corned_blue)
                .single { color(context.getDrawable(it)) == shown }
    }

    /**
     * Counts door-open lines written after the since mark.
     */
    private fun opened(since: Int) = Main.log().drop(since).count { it.startsWith("door of ") && it.endsWith(" opened (openDoorUrl)") }

    @Test
    fun configurationPutsChosenDoorsOnTheWidget() {
        val (id, controller) = configure(WidgetDoors3x1::class.java)
        val activity = controller.get()
        // Launched with the configure intent, the activity shows ScreenWidgets instead of the
        // device list.
        assertTrue(Navigator.getCurrent() is ScreenWidgets)
        select(activity, "Yard gate")
        select(activity, "Entrance 1")
        // "Yard gate" was chosen first (1), so "Entrance 1" is 2.
        assertEquals("2", number(activity, "Entrance 1"))
        activity.findViewById<View>(R.id.vAdd).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The result intent has to carry back the id the widget was created with.
        assertEquals(id, shadowOf(activity).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        assertTrue(activity.isFinishing)
        assertEquals("Yard gate", name(id, 0))
        assertEquals("Entrance 1", name(id, 1))
        // With two doors chosen, the 3x1 widget's view has no third cell root.
        assertNull(home.getViewFor(id).findViewById(R.id.vRoot_2))
        controller.pause().stop()
        // Once the activity is paused and stopped, the app has left widget mode.
        assertFalse(App.WIDGETS_MODE)
    }

    @Test
    fun widgetTakesNoMoreDoorsThanItHasCells() {
        val (_, controller) = configure(WidgetDoors1x1::class.java)
        val activity = controller.get()
        val add = activity.findViewById<View>(R.id.vAdd)
        // Add stays disabled until at least one door is chosen.
        assertFalse(add.isEnabled)
        select(activity, "Entrance 1")
        select(activity, "Yard gate")
        assertEquals("1", number(activity, "Entrance 1"))
        // The 1x1 widget has one cell, so the second door gets no number.
        assertEquals(" ", number(activity, "Yard gate"))
        assertTrue(add.isEnabled)
        controller.pause().stop().destroy()
    }

    @Test
    fun cellTapOpensItsDoorOnce() {
        val id = configured(WidgetDoors3x1::class.java, "Yard gate")
        val logged = Main.log().size
        cell(id, 0).performClick()
        // A second tap while the first open is in progress; opened() below must still count 1.
        cell(id, 0).performClick()
        // Runs the work posted to the main looper, so the green background is drawn before it is
        // checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.drawable.shape_rect_corned_green, background(id, 0))
        AppHost.idle(5000) { ShadowToast.shownToastCount() > 0 }
        assertEquals(MiscHost.s(R.string.widgets_toast_open), ShadowToast.getTextOfLatestToast())
        assertEquals(1, opened(logged))
        assertTrue(Main.log().drop(logged).contains("door of Yard gate opened (openDoorUrl)"))
        // After the toast the cell is back on the blue background; green shows only while opening.
        assertEquals(R.drawable.shape_rect_corned_blue, background(id, 0))
    }

    @Test
    fun failedOpenShowsErrorWindowThatIgnoresTaps() {
        val id = configured(WidgetDoors1x1::class.java, "Entrance 1")
        val logged = Main.log().size
        // Ends the owner's session on the server (phone URL-encoded), so the next open is refused.
        URL(server.url() + "/_stub/end_session?phone=%2B79161234567&reason=1").readText()
        cell(id, 0).performClick()
        AppHost.idle(3000) { ShadowToast.shownToastCount() > 0 }
        // The string's %1$s placeholder is filled with the app name before comparing.
        assertEquals(MiscHost.s(R.string.widgets_toast_error_access).replace("%1\$s", MiscHost.s(R.string.app_name)), ShadowToast.getTextOfLatestToast())
        assertEquals(R.drawable.shape_rect_corned_red, background(id, 0))
        cell(id, 0).performClick()
        AppHost.idle(1000)
        // The tap during the red error window showed no second toast.
        assertEquals(1, ShadowToast.shownToastCount())
        // Waits in real time so the following tap is no longer ignored.
        Thread.sleep(2000)
        // Points the app at loopback port 1, where the connection fails, to reach the network
        // error toast.
        Constants.SERVER = "http://127.0.0.1:1"
        cell(id, 0).performClick()
        AppHost.idle(3000) { ShadowToast.shownToastCount() > 1 }
        assertEquals(MiscHost.s(R.string.widgets_toast_error_network), ShadowToast.getTextOfLatestToast())
        // Neither the refused open nor the failed one opened the door.
        assertEquals(0, opened(logged))
    }

    @Test
    fun updateBroadcastRedrawsTheWidget() {
        val id = configured(WidgetDoors4x1::class.java, "Entrance 1", "Yard gate")
        val before = home.getViewFor(id)
        // Makes the shadow build new views on update, so a different instance proves the provider
        // redrew.
        home.setAlwaysRecreateViewsDuringUpdate(true)
        // An explicit update broadcast to the 4x1 provider naming only this widget's id.
        context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(ComponentName(context, WidgetDoors4x1::class.java))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        AppHost.idle(300)
        assertNotSame(before, home.getViewFor(id))
        assertEquals("Entrance 1", name(id, 0))
        assertEquals("Yard gate", name(id, 1))
        assertEquals(R.drawable.shape_rect_corned_blue, background(id, 1))
        // The 4x1 provider recorded 4 cells.
        assertEquals(4, ToolsStorage.getInt("ControllerWidgets.setWidgetCellsCount", 0))
    }
}
