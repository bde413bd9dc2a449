/*
 * Privacy-policy consent gate in front of the start screen. The companion show() is the entry
 * point: it reads a stored flag and opens ScreenStart or this screen without animation. The
 * continue button only acts while the checkbox is checked. Its colour tracks that state through
 * updateButton. Accepting stores the flag, initializes push and calls show() again.
 */
package ru.brinetia.ktotam.screens.splash

import com.sup.dev.android.libs.screens.Screen
import com.sup.dev.android.libs.screens.navigator.Navigator
import com.sup.dev.android.tools.ToolsIntent
import com.sup.dev.android.tools.ToolsResources
import com.sup.dev.android.tools.ToolsStorage
import com.sup.dev.android.tools.ToolsToast
import com.sup.dev.android.views.settings.SettingsArrow
import com.sup.dev.android.views.settings.SettingsCheckBox
import com.sup.dev.android.views.views.ViewText
import com.sup.dev.android.views.views.layouts.LayoutCorned
import ru.brinetia.ktotam.R
import ru.brinetia.ktotam.controllers.push.ControllerPush
import ru.brinetia.ktotam.screens.auth.ScreenStart

class ScreenPrivatePolicy() : Screen(R.layout.screen_private_policy) {

    val vPolicy: SettingsArrow = findViewById(R.id.vPolicy)
    val vPolicyText: ViewText = findViewById(R.id.vPolicyText)
    val vCheck: SettingsCheckBox = findViewById(R.id.vCheck)
    val vButton: LayoutCorned = findViewById(R.id.vButton)

    init {

        vPolicyText.setText(R.string.app_private_policy)

        disableNavigation()
        setStatusBarIsLight(true)
        setNavigationBarIsLight(true)
        setStatusBarColor(ToolsResources.getColor(R.color.grey_200))
        setNavigationBarColor(ToolsResources.getColor(R.color.grey_200))

        vPolicy.vArrow.setColorFilter(ToolsResources.getColor(R.color.blue_700))
        vPolicy.vTitle?.setTextColor(ToolsResources.getColor(R.color.blue_700))
        vCheck.vTitle?.setTextColor(ToolsResources.getColor(R.color.textDark_87))

        // Sets the button colour for the checkbox's starting state before any click.
        updateButton()

        vPolicy.setOnClickListener {
            ToolsIntent.startWeb(ToolsResources.s(R.string.about_privacy_policy_link)) {
                ToolsToast.show(R.string.app_error_appropriate_app)
            }
        }

        vCheck.setOnClickListener {
            updateButton()
        }

        vButton.setOnClickListener {

            // An unchecked box makes the tap a no-op, matching the grey button colour.
            if (!vCheck.isChecked) return@setOnClickListener

            ToolsStorage.put(KEY_PRIVACY_SHOW, true)
            ControllerPush.init()
            // The flag was stored just above, so show() reads true and sets ScreenStart.
            show()
        }
    }

    fun updateButton() {
        vButton.setBackgroundResource(if (vCheck.isChecked) R.color.style_accent else R.color.grey_400)
        vButton.invalidate()
    }

    companion object {

        /**
         * Storage key for the consent flag; nothing in this class sets it back to false.
         */
        val KEY_PRIVACY_SHOW = "KEY_PRIVACY_SHOW"

        fun show() {

            if (ToolsStorage.getBoolean(KEY_PRIVACY_SHOW, false)) {
                Navigator.set(ScreenStart(), Navigator.Animation.NONE)
            } else {
                Navigator.set(ScreenPrivatePolicy(), Navigator.Animation.NONE)
            }

        }

    }
}
