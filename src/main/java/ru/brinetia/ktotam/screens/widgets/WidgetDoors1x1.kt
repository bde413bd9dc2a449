/*
 * Drives a home-screen widget that shows up to four door cells, each with a name, a coloured
 * status background, a key icon and its own tap intent. Update and broadcast callbacks hand widget
 * ids to the shared updateAppWidget, which picks a layout by the cell count ControllerWidgets
 * reports for that widget and fills every cell through updateRelay. Every broadcast goes through
 * ControllerWidgets.parseAction before the widgets it names are redrawn.
 */
package ru.brinetia.ktotam.screens.widgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

import com.sup.dev.android.app.SupAndroid
import com.sup.dev.android.tools.ToolsStorage

import ru.brinetia.ktotam.R

open class WidgetDoors1x1: AppWidgetProvider(){

    /**
     * Private, so a subclass declaring its own countCells does not change the value this class's
     * onUpdate writes.
     */
    private val countCells = 1

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)

        // Written under a fixed key; a subclass that writes its own count after calling super
        // leaves its value as the last one stored.
        ToolsStorage.put("ControllerWidgets.setWidgetCellsCount", countCells)
        for (appWidgetId in appWidgetIds) updateAppWidget(context, appWidgetManager, appWidgetId)
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        // Runs for every broadcast, including update broadcasts that super.onReceive has already
        // routed to onUpdate.
        ControllerWidgets.parseAction(context, intent)

        // Both a single id and an id array are honoured, and if both extras are present each named
        // widget is redrawn; a null array falls back to an empty one, so nothing is drawn.
        if (intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID))
            updateAppWidget(context, AppWidgetManager.getInstance(context), intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        if (intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)) {
            for (appWidgetId in intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS) ?: IntArray(0))
                updateAppWidget(context, AppWidgetManager.getInstance(context), appWidgetId)
        }

    }

    companion object {

        /**
         * Any count outside 1..4 yields 0 instead of a layout.
         */
        fun getLayoutResId(countCells:Int) = when(countCells){
            1 -> R.layout.widget_doors_1
            2 -> R.layout.widget_doors_2
            3 -> R.layout.widget_doors_3
            4 -> R.layout.widget_doors_4
            else -> 0
        }

        /**
         * This and the three lookups below map a cell index 0..3 to its view id in the layout and
         * return 0 for any other index.
         */
        fun getViewRootId(cell:Int) = when(cell){
            0 -> R.id.vRoot_0
            1 -> R.id.vRoot_1
            2 -> R.id.vRoot_2
            3 -> R.id.vRoot_3
            else -> 0
        }

        fun getViewNameId(cell:Int) = when(cell){
            0 -> R.id.vName_0
            1 -> R.id.vName_1
            2 -> R.id.vName_2
            3 -> R.id.vName_3
            else -> 0
        }

        fun getViewBackgroundId(cell:Int) = when(cell){
            0 -> R.id.vIconBackground_0
            1 -> R.id.vIconBackground_1
            2 -> R.id.vIconBackground_2
            3 -> R.id.vIconBackground_3
            else -> 0
        }

        fun getIconResId(cell:Int) = when(cell){
            0 -> R.id.vIcon_0
            1 -> R.id.vIcon_1
            2 -> R.id.vIcon_2
            3 -> R.id.vIcon_3
            else -> 0
        }

        /**
         * For callers without a Context; the !! throws if SupAndroid.appContext is not set yet.
         */
        fun updateAppWidget(widgetId: Int) {
            updateAppWidget(SupAndroid.appContext!!, AppWidgetManager.getInstance(SupAndroid.appContext), widgetId)
        }

        fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, widgetId: Int) {
            // The count comes from ControllerWidgets per widget, not from countCells; with 0 the
            // loop never runs and nothing is pushed.
            val countApartments = ControllerWidgets.getRelaysCount(widgetId)

            val views = RemoteViews(context.packageName, getLayoutResId(countApartments))
            // Each updateRelay pushes the shared views, so for 3 cells widget_doors_3 is pushed
            // three times and the last push carries all three cells.
            for (i in 0 until countApartments) updateRelay(context, appWidgetManager, widgetId, i, views)

        }

        fun updateRelay(context:Context, appWidgetManager: AppWidgetManager, widgetId: Int, cell:Int, views:RemoteViews){
            views.setOnClickPendingIntent(getViewRootId(cell), ControllerWidgets.createIntent(context, widgetId, cell))
            views.setTextViewText(getViewNameId(cell), ControllerWidgets.getName(widgetId, cell))

            // Error takes priority over open: red if isError, else green if isOpen, else blue.
            if(ControllerWidgets.isError(widgetId, cell))  views.setImageViewResource(getViewBackgroundId(cell), R.drawable.shape_rect_corned_red)
            else  if(ControllerWidgets.isOpen(widgetId, cell)) views.setImageViewResource(getViewBackgroundId(cell), R.drawable.shape_rect_corned_green)
            else views.setImageViewResource(getViewBackgroundId(cell), R.drawable.shape_rect_corned_blue)

            views.setImageViewResource(getIconResId(cell), R.drawable.ic_baseline_vpn_key_white_32)

            // Pushes the whole accumulated RemoteViews, including cells filled by earlier calls.
            appWidgetManager.updateAppWidget(widgetId, views)
        }
    }


}
