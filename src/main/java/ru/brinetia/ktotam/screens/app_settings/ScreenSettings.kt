/*
 * Settings screen whose rows open confirm alerts, a discrete seek dialog for microphone gain, and
 * an archive-storage dialog. Stored values live in ControllerAppSettings and ControllerAudio. The
 * auto-snapshot checkbox is filled from ControllerAppSettings at creation and after each
 * configuration change, and it is written back on every click.
 */
package ru.brinetia.ktotam.screens.app_settings

import android.content.res.Configuration

import com.dev.support.media.audio.ControllerAudio
import com.sup.dev.android.libs.screens.Screen
import com.sup.dev.android.tools.ToolsToast
import com.sup.dev.android.views.settings.Settings
import com.sup.dev.android.views.settings.SettingsCheckBox
import com.sup.dev.android.views.splash.SplashAlert
import com.sup.dev.android.views.splash.SplashSeekDiscrete

import ru.brinetia.ktotam.R
import ru.brinetia.ktotam.controllers.ControllerAppSettings
import ru.brinetia.ktotam.screens.auth.ScreenLogout

class ScreenSettings : Screen(R.layout.screen_settings) {

    private val vMic = findViewById<Settings>(R.id.vMic)
    private val vAutoSnapshot = findViewById<SettingsCheckBox>(R.id.vAutoSnapshot)
    private val vArchiveStorageTime = findViewById<Settings>(R.id.vArchiveStorageTime)
    private val vExit = findViewById<Settings>(R.id.vExit)
    private val vDeleteAccount = findViewById<Settings>(R.id.vDeleteAccount)


    val autoSnapshotChecked: Boolean get() = vAutoSnapshot.isChecked


    init {
        vExit.setOnClickListener { exit() }
        vDeleteAccount.setOnClickListener { deleteAccount() }
        vMic.setOnClickListener { showMicGainDialog() }
        // Stores whatever isChecked holds at the moment the click is handled.
        vAutoSnapshot.setOnClickListener { ControllerAppSettings.isAutoSnapshot = autoSnapshotChecked }
        vArchiveStorageTime.setOnClickListener {
            // The stored values are read on each click, so the dialog opens with what was last
            // saved.
            showArchiveStorageDepthDialog(
                ControllerAppSettings.isCleaningArchive,
                ControllerAppSettings.archiveStorageDepth
            )
        }

        initCheckBoxes()
    }

    private fun deleteAccount() {
        // Deletion runs only from the confirm button of this alert.
        SplashAlert().setText(R.string.settings_delete_account_confirm)
            .setOnCancel(R.string.settings_delete_account_no)
            .setOnEnter(R.string.settings_delete_account_yes) { ScreenLogout.makeDeleteUser(false) }.asDialogShow()
    }

    fun exit() {
        SplashAlert().setText(R.string.settings_exit_alert)
            .setOnCancel(R.string.app_no)
            .setOnEnter(R.string.app_yes) { ScreenLogout.makeLogout(false) }
            .asDialogShow()
    }


    /**
     * Re-reads the stored flag after a configuration change so the checkbox matches
     * ControllerAppSettings.
     */
    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        initCheckBoxes()
    }

    private fun initCheckBoxes() {
        vAutoSnapshot.isChecked = ControllerAppSettings.isAutoSnapshot
    }

    // Seek progress 0..20 maps to mic gain 1.0..3.0
    fun showMicGainDialog() {
        SplashSeekDiscrete()
            .setMax(20)
            .setMinMask("1")
            .setMaxMask("3")
            .setCurrentTextMask { "x" + calculateMicGainProgress(it) }
            .setProgress((ControllerAudio.getMicGain() * 10 - 10).toInt())
            .setOnEnter(R.string.app_save) { v, progress ->
                ControllerAudio.setMicGain(((progress + 10).toFloat() / 10))
                ToolsToast.show(R.string.app_settings_saved)
            }
            .setTitle(R.string.settings_mic_gain).asDialogShow()
    }

    /**
     * Drops a trailing .0 for whole gains: progress 10 gives 2.0 and integer 20/10 = 2, which are
     * equal, so the result is "2"; progress 5 gives 1.5 against 1, so the result is "1.5".
     */
    private fun calculateMicGainProgress(progress: Int): String = (progress.plus(10).toFloat() / 10).let {
        val number = progress.plus(10) / 10
        if (it - number == 0f) number.toString() else it.toString()
    }

    fun showArchiveStorageDepthDialog(
        isAutoCleaningChecked: Boolean,
        archiveStorageDepth: Int
    ) {
        WidgetArchiveStorage(isAutoCleaningChecked, archiveStorageDepth).asDialogShow()
    }

}
