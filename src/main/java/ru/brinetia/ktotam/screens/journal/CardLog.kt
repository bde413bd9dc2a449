/*
 * Binds one journal entry to three text views: date, time and a comment chosen by the log code. It
 * then applies a pixel text size and the log's color to all three. setTextSize stores a new size
 * and calls update so the card is bound again with it.
 */
package ru.brinetia.ktotam.screens.journal

import android.util.TypedValue
import android.view.View
import android.widget.TextView
import com.sup.dev.android.tools.ToolsResources
import com.sup.dev.android.views.cards.Card
import com.sup.dev.java.libs.debug.err
import ru.brinetia.ktotam.R
import ru.brinetia.ktotam.model.entities.MDeviceLog

class CardLog(val log: MDeviceLog, private var textSize: Int) : Card(R.layout.screen_journal_item_journal) {

    override fun bindView(view: View) {
        val date = view.findViewById<TextView>(R.id.date)
        val time = view.findViewById<TextView>(R.id.time)
        val comment = view.findViewById<TextView>(R.id.comment)

        // log.date must contain a space, with the date before the first space and the time after
        // it; without a space, index 1 throws.
        date.text = log.date.split(" ")[0]
        time.text = log.date.split(" ")[1]

        // Only codes "23" (door) and "20" (bell) set a type and a comment. Any other code is
        // logged and gets an empty comment.
        when (log.code) {
            "23" -> {
                log.setType("door")
                comment.text = ToolsResources.s(R.string.journal_text_open_door, log.deviceName)
            }
            "20" -> {
                log.setType("bell")
                comment.text = ToolsResources.s(R.string.journal_text_bell, log.deviceName)
            }
            else -> {
                comment.text = ""
                err("Unknown code ${log.code}")
            }
        }

        // COMPLEX_UNIT_PX is used because textSize arrives already converted from sp to pixels by
        // ScreenJournal.
        date.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
        time.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
        comment.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())

        date.setTextColor(log.getColor())
        time.setTextColor(log.getColor())
        comment.setTextColor(log.getColor())
    }

    /**
     * ScreenJournal's seek bar calls this on every existing card when the size changes.
     */
    fun setTextSize(textSize: Int) {
        this.textSize = textSize
        update()
    }

}
