/*
 * Journal screen that lists device logs as CardLog cards, fetched by RDeviceGetLog through the
 * adapter's bottom loader. A seek bar sets the text size: the value is read from activity
 * preferences at startup, passed to new cards in map, pushed to existing cards as it changes and
 * saved when the user releases the bar. Each EventHideLoading disables the progress view for two
 * seconds, and a timestamp key lets only the latest event re-enable it.
 */
package ru.brinetia.ktotam.screens.journal

import android.app.Activity
import android.os.Bundle
import android.widget.SeekBar
import com.sup.dev.android.tools.ToolsView
import com.sup.dev.android.views.screens.SLoadingRecycler
import com.sup.dev.java.libs.eventBus.EventBus
import com.sup.dev.java.tools.ToolsThreads
import ru.brinetia.ktotam.R
import ru.brinetia.ktotam.controllers.api.device.RDeviceGetLog
import ru.brinetia.ktotam.model.entities.MDeviceLog
import ru.brinetia.ktotam.model.events.EventHideLoading
import kotlin.reflect.KClass

class ScreenJournal : SLoadingRecycler<CardLog, MDeviceLog>(R.layout.screen_journal) {

    /**
     * Holds the timestamp of the latest EventHideLoading; the delayed re-enable compares against
     * it.
     */
    var progressViewDisabledKey: Long = 0

    private val eventBus = EventBus.subscribe(EventHideLoading::class) {
        val key = System.currentTimeMillis()
        progressViewDisabledKey = key

        setProgressViewDisabled(true)

        // Re-enable only if no newer event has arrived in the meantime
        ToolsThreads.main(2000) {
            if (progressViewDisabledKey == key)
                setProgressViewDisabled(false)
        }
    }

    private val PREF_TEXT_SIZE = "text_size"
    private val PREF_FILTER = "filter"

    private val preferences = (context as Activity).getPreferences(Activity.MODE_PRIVATE)
    /**
     * The default is the 9sp pixel size plus a third of the 18sp size; if those give 18 and 36 px,
     * the default is 18 + 12 = 30.
     */
    private var textSize = preferences.getInt(PREF_TEXT_SIZE, ToolsView.spToPx(9).toInt() + (ToolsView.spToPx(18).toInt() / 3))

    init {
        hasToolbarBackIcon = false

        setTextErrorNetwork(R.string.app_error_internet)
        setTextRetry(R.string.app_repeat)

        val arguments = Bundle()
        arguments.putInt(PREF_FILTER, preferences.getInt(PREF_FILTER, 0x6))

        val minTextSize = ToolsView.spToPx(9).toInt()
        val maxTextSize = ToolsView.spToPx(18).toInt()

        val textSizeBar = findViewById<SeekBar>(R.id.textSizeSB)
        textSizeBar.max = maxTextSize
        // Progress is an offset from the minimum; with textSize 30 and a minimum of 18, progress
        // is 12.
        textSizeBar.progress = textSize - minTextSize
        textSizeBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                textSize = minTextSize + progress
                // Cards created later get the new size through map, because textSize is updated
                // first.
                for (cardLog in adapter.get(CardLog::class))
                    cardLog.setTextSize(textSize)
                adapter.notifyDataSetChanged()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // Preferences are written only when the drag ends, not on every progress step.
                saveSettings()
            }
        })

        adapter.isShowLoadingCard = false
        // Each call sends one unpaged request for the full log and then locks the bottom loader.
        adapter.setBottomLoader { onLoad, cards ->
            loadJournal(onLoad)
            adapter.lockBottom()
        }
    }

    override fun classOfCard(): KClass<CardLog> {
        return CardLog::class
    }

    override fun map(item: MDeviceLog): CardLog {
        return CardLog(item, textSize)
    }

    private fun loadJournal(onLoad: (Array<MDeviceLog>?) -> Unit) {
        RDeviceGetLog()
            .onResponse { response ->
                onLoad.invoke(response.devicesLogList.toTypedArray())
            }
            .onError {
                // Null, rather than an empty array, reports the failure to the loader callback.
                onLoad.invoke(null)
            }
            .send()
    }

    private fun saveSettings() {
        val editor = preferences.edit()

        editor.putInt(PREF_TEXT_SIZE, textSize)
        // apply writes in the background; only the text size is stored here.
        editor.apply()
    }
}
