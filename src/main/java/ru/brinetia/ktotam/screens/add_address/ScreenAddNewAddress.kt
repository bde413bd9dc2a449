/*
 * Screen where the user enters an activation code for a new address and registers it together with
 * the device's push tokens. The button stays disabled until the field holds non-whitespace text.
 * Pressing it hands the code to onActivationPassword, which either sends at once or polls on the
 * main thread for the FCM token and sends when polling ends. onActivationPasswordOkClicked issues
 * the request and, on success, moves to the device list and announces the new device.
 */
package ru.brinetia.ktotam.screens.add_address

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.PopupWindow

import androidx.appcompat.widget.Toolbar

import com.sup.dev.android.libs.screens.Screen
import com.sup.dev.android.libs.screens.navigator.Navigator
import com.sup.dev.android.tools.ToolsApi
import com.sup.dev.android.tools.ToolsView
import com.sup.dev.android.views.settings.SettingsField
import com.sup.dev.java.libs.eventBus.EventBus
import com.sup.dev.java.tools.ToolsThreads

import ru.brinetia.ktotam.R
import ru.brinetia.ktotam.app.ForkJPush
import ru.brinetia.ktotam.controllers.api.ControllerApi
import ru.brinetia.ktotam.controllers.api.building.RBuildingActivateApartment
import ru.brinetia.ktotam.controllers.push.ControllerPushGoogle
import ru.brinetia.ktotam.model.events.EventDeviceAdd
import ru.brinetia.ktotam.screens.device_list.ScreenDeviceList

class ScreenAddNewAddress : Screen(R.layout.screen_add_new_adress) {

    val vToolbar = findViewById<Toolbar>(R.id.vToolbar)
    val vKeyInfo = findViewById<View>(R.id.vKeyInfo)
    val vEnter = findViewById<View>(R.id.vButton)
    val vField = findViewById<SettingsField>(R.id.field)

    init {

        disableNavigation()

        vKeyInfo.setOnClickListener {
            val popup = PopupWindow()
            popup.isOutsideTouchable = true
            popup.isFocusable = true
            // A background drawable is set so that touches outside the popup can dismiss it, and
            // transparent keeps the inflated layout's own look.
            popup.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            popup.contentView = ToolsView.inflate(context, R.layout.view_popup_activation_password_info)
            // UNSPECIFIED mode lets the content report its natural size, with the large number
            // serving only as a hint; the measured size then becomes the popup's fixed width and
            // height.
            popup.contentView.measure(View.MeasureSpec.makeMeasureSpec(500000, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(500000, View.MeasureSpec.UNSPECIFIED))

            popup.height = popup.contentView.measuredHeight
            popup.width = popup.contentView.measuredWidth

            popup.showAsDropDown(vToolbar, 450, -20)
        }

        vEnter.isEnabled = false
        // The text is trimmed only for this check: "  " keeps the button off, but the click sends
        // vField.text as typed, spaces included.
        vField.addOnTextChanged { vEnter.isEnabled = it.trim().isNotEmpty() }
        vEnter.setOnClickListener { onActivationPassword(vField.text) }

    }

    fun onActivationPassword(text: String) {
        val forkJToken = ForkJPush.tokenNow
        val fcmToken = ControllerPushGoogle.tokenNow
        if (forkJToken != null) {
            // The request goes out at once whenever the FCM token is non-empty, whether or not the
            // ForkJ token is empty; if the ForkJ token is null, nothing is sent.
            if(forkJToken.isNotEmpty() && fcmToken != null && fcmToken.isNotEmpty()) onActivationPasswordOkClicked(text)
            else if(fcmToken != null && fcmToken.isNotEmpty()) onActivationPasswordOkClicked(text)
            // Poll until the push token arrives, then send the request
            else ToolsThreads.timerMain(500, 10000, { s ->
                val forkJPushToken = ForkJPush.tokenNow
                val fcmToken = ControllerPushGoogle.tokenNow
                if(fcmToken != null && fcmToken.isNotEmpty()) s.unsubscribe()
                if (forkJPushToken != null && forkJPushToken.isNotEmpty() && fcmToken != null && fcmToken.isNotEmpty()) s.unsubscribe()
            },
                    { onActivationPasswordOkClicked(text) })
        }

    }

    fun onActivationPasswordOkClicked(text: String) {
        // Both tokens are read again here rather than passed in, so a token that arrived during
        // polling is included.
        ToolsApi.sendProgressDialog(
                RBuildingActivateApartment(ControllerPushGoogle.tokenNow, ForkJPush.tokenNow, text)
                        .onComplete {
                            Navigator.set(ScreenDeviceList())
                            EventBus.post(EventDeviceAdd())
                        }
                        .onError { ControllerApi.showError(it) }
        )
    }


}
