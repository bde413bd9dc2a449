/*
 * Reuses the door widget with four cells, recording 4 as the cell count and redrawing through
 * WidgetDoors1x1's shared update methods.
 */
package ru.brinetia.ktotam.screens.widgets

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent

import com.sup.dev.android.tools.ToolsStorage

class WidgetDoors4x1: WidgetDoors1x1(){

    /**
     * Separate from the parent's private countCells, which the parent's onUpdate still writes
     * first.
     */
    private val countCells = 4

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)

        // Runs after super.onUpdate has stored 1 and redrawn the widgets, so 4 is the value left
        // stored.
        ToolsStorage.put("ControllerWidgets.setWidgetCellsCount", countCells)
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        ControllerWidgets.parseAction(context, intent)

        if (intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID))
            WidgetDoors1x1.updateAppWidget(context, AppWidgetManager.getInstance(context), intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        if (intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)) {
            for (appWidgetId in intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS) ?: IntArray(0))
                WidgetDoors1x1.updateAppWidget(context, AppWidgetManager.getInstance(context), appWidgetId)
        }

    }
}
