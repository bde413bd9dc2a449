/*
 * Dialog for editing how many days (1 to 99) the archive is kept and whether automatic cleaning is
 * on. The picker is editable only while the checkbox is ticked, and its label follows the value in
 * the matching plural form. Both values go to ControllerAppSettings only when enter is pressed.
 */
package ru.brinetia.ktotam.screens.app_settings

import android.widget.Button
import android.widget.CheckBox
import android.widget.NumberPicker
import android.widget.TextView

import com.sup.dev.android.tools.ToolsToast
import com.sup.dev.android.views.splash.Splash

import ru.brinetia.ktotam.R
import ru.brinetia.ktotam.controllers.ControllerAppSettings

class WidgetArchiveStorage(isAutoCleaningChecked: Boolean, archiveStorageDepth: Int) : Splash(R.layout.screen_settings_dialog_archive_storage_depth) {
    val vNumberPicker: NumberPicker = view.findViewById(R.id.vNumberPicker)
    val vCheckBox: CheckBox = view.findViewById(R.id.vCheckBox)
    val vLabel: TextView = view.findViewById(R.id.vLabel)
    val vEnter = view.findViewById<Button>(R.id.vEnter)


    init {

        setTitle(R.string.archive_storage_depth)
        vLabel.text = view.context.resources.getQuantityString(R.plurals.day_plurals, vNumberPicker.value)

        // The range is set before the stored depth is assigned below, so the assigned value falls
        // within it.
        vNumberPicker.minValue = 1
        vNumberPicker.maxValue = 99
        vNumberPicker.isEnabled = isAutoCleaningChecked
        vNumberPicker.setOnValueChangedListener { _, _, newVal ->
            vLabel.text = view.context.resources.getQuantityString(R.plurals.day_plurals, newVal)
        }
        vNumberPicker.value = archiveStorageDepth
        // Assigning the value in code does not call the change listener, so the label is refreshed
        // here by hand.
        vLabel.text = view.context.resources.getQuantityString(R.plurals.day_plurals, vNumberPicker.value)

        vCheckBox.isChecked = isAutoCleaningChecked
        vCheckBox.setOnClickListener { vNumberPicker.isEnabled = vCheckBox.isChecked }

        // Saving and closing happen only here.
        vEnter.setOnClickListener {
            ControllerAppSettings.archiveStorageDepth = vNumberPicker.value
            ControllerAppSettings.isCleaningArchive = vCheckBox.isChecked
            ToolsToast.show(R.string.app_settings_saved)
            hide()
        }

        fixForAndroid9()
    }
}
