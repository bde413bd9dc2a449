/*
 * Keeps each home-screen door widget's relay settings in ToolsStorage and runs the door-open
 * request when a relay on the widget is tapped. Settings are keyed by widget id and relay index:
 * each relay slot stores a device id and a display name, and each widget stores how many slots it
 * has. Two in-memory maps hold, per device id, when an open or an error began, and isOpen and
 * isError read them as timed windows. A tap goes through createIntent, then parseAction and
 * openDoor. Every state change asks WidgetDoors1x1 to redraw, then redraws again once the window
 * has run out.
 */
package ru.brinetia.ktotam.screens.widgets

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import com.sup.dev.android.tools.ToolsResources
import com.sup.dev.android.tools.ToolsStorage
import com.sup.dev.android.tools.ToolsToast
import com.sup.dev.java.tools.ToolsThreads
import ru.brinetia.ktotam.R
import ru.brinetia.ktotam.controllers.api.device.RDeviceGet
import ru.brinetia.ktotam.controllers.api.device.RDeviceOpenDoor
import ru.brinetia.ktotam.model.exception.NotAuthorizedAccessException

object ControllerWidgets {

    private const val ERROR_TIME = 2000L
    private const val OPEN_TIME = 6000L

    val KEY_ControllerWidgets_action = "KEY_ControllerWidgets_action"

    /**
     * Device id to the time the last open request was sent; 0 means no open window.
     */
    private val mapOpen = HashMap<String, Long>()
    /**
     * Device id to the time the last request failed; 0 means no error window.
     */
    private val mapErrors = HashMap<String, Long>()

    fun setRelaysCount(widgetId: Int, count: Int) {
        ToolsStorage.put("ControllerWidgets.setRelaysCount.$widgetId", count)
    }

    fun getRelaysCount(widgetId: Int): Int {
        return ToolsStorage.getInt("ControllerWidgets.setRelaysCount.$widgetId", 0)
    }

    fun getDeviceId(widgetId: Int, relayId: Int): String {
        // An empty result means the slot was never configured, and openDoor then does nothing.
        return ToolsStorage.getString("ControllerWidgets.setRelay.deviceId.$widgetId.$relayId", "") ?: ""
    }

    fun setRelay(widgetId: Int, relayId: Int, deviceId: String, deviceName: String) {
        ToolsStorage.put("ControllerWidgets.setRelay.deviceId.$widgetId.$relayId", deviceId)
        ToolsStorage.put("ControllerWidgets.setRelay.deviceName.$widgetId.$relayId", deviceName)
    }

    fun getName(widgetId: Int, relayId: Int): String {
        // An unset slot returns the literal text "null", not a Kotlin null.
        return ToolsStorage.getString("ControllerWidgets.setRelay.deviceName.$widgetId.$relayId", "null") ?: "null"
    }

    /**
     * True only within ERROR_TIME of a stored failure time: a failure at t=10000 gives the range
     * 1..12000, so this is true until 12000. A missing or reset entry gives 1..2000, which the
     * current epoch time always exceeds.
     */
    fun isError(widgetId: Int, relayId: Int) = System.currentTimeMillis() in 1L..(mapErrors[getDeviceId(widgetId, relayId)] ?: 0L) + ERROR_TIME

    fun isOpen(widgetId: Int, relayId: Int) = System.currentTimeMillis() in 1L..(mapOpen[getDeviceId(widgetId, relayId)] ?: 0L) + OPEN_TIME


    /**
     * Two requests run in a chain: the device is fetched first to learn its openDoorUrl, and only
     * then is the open request sent; a failure at either step goes to onRequestError.
     */
    fun openDoor(widgetId: Int, relayId: Int) {

        val deviceId = getDeviceId(widgetId, relayId)
        if(deviceId.isEmpty()) return

        RDeviceGet(deviceId)
                .setIgnoreNowAuthorizedAccessExceptionCallback(false)
                .onResponse {
                    RDeviceOpenDoor(it.mDevice.openDoorUrl)
                            .onComplete {
                                // Success clears both windows at once, so the widget leaves its
                                // open state before OPEN_TIME runs out.
                                mapOpen[deviceId] = 0
                                mapErrors[deviceId] = 0
                                ToolsToast.show(R.string.widgets_toast_open)
                                WidgetDoors1x1.updateAppWidget(widgetId)
                            }
                            .onError { onRequestError(deviceId, widgetId, it) }
                            .send()
                }
                .onError { onRequestError(deviceId, widgetId, it) }
                .send()

        // Stamped right after the requests are sent, so the widget shows the open state while the
        // reply is pending.
        mapOpen[deviceId] = System.currentTimeMillis()
        // Redraws 100 ms after the open window ends, so the widget's look changes back even when
        // no reply arrives.
        ToolsThreads.main(OPEN_TIME + 100) { WidgetDoors1x1.updateAppWidget(widgetId) }

    }

    fun onRequestError(deviceId: String, widgetId: Int, e: Any) {

        // Starts the error window and ends any open window, so isError is true and isOpen is false
        // for this device.
        mapErrors[deviceId] = System.currentTimeMillis()
        mapOpen[deviceId] = 0
        WidgetDoors1x1.updateAppWidget(widgetId)
        ToolsThreads.main(ControllerWidgets.ERROR_TIME + 100) { WidgetDoors1x1.updateAppWidget(widgetId) }

        if (e is NotAuthorizedAccessException) {
            val name = ToolsResources.s(R.string.app_name)
            ToolsToast.show(ToolsResources.s(R.string.widgets_toast_error_access, name))
        } else {
            ToolsToast.show(R.string.widgets_toast_error_network)
        }
    }

    /**
     * Tap intent for one relay on one widget.
     */
    fun createIntent(context: Context, widgetId: Int, relayId: Int): PendingIntent {
        val intent = Intent(context, WidgetDoors1x1::class.java)
        // The widget id and relay id are put in the action, so each relay's intent differs. With
        // the same request code 0 it still gets its own PendingIntent instead of overwriting
        // another relay's extras.
        intent.action = "${ControllerWidgets.KEY_ControllerWidgets_action}_${widgetId}_${relayId}"
        intent.putExtra("widgetId", widgetId)
        intent.putExtra("relayId", relayId)
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    fun parseAction(context: Context, intent: Intent) {
        val action = intent.action ?: ""
        if (action.startsWith(KEY_ControllerWidgets_action)) {
            val widgetId = intent.getIntExtra("widgetId", 0)
            val relayId = intent.getIntExtra("relayId", 0)

            // Taps during an open or error window are ignored, so one relay cannot start two
            // requests at once.
            if(ControllerWidgets.isOpen(widgetId, relayId) || ControllerWidgets.isError(widgetId, relayId)) return

            ControllerWidgets.openDoor(widgetId, relayId)
            //отрисовка локальна
            val appWidgetManager = AppWidgetManager.getInstance(context)
            WidgetDoors1x1.updateAppWidget(context, appWidgetManager, widgetId)
        }
    }

}
