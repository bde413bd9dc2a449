/*
 * Shows one device as a selectable tile on the widgets screen. The screen owns the selection and
 * reports each device's zero-based position, or null if the device is unselected. Binding colors
 * the tile and shows that position, a tap toggles the selection through the screen, and tapping
 * the title opens a field that renames the device and rebinds this card.
 */
package ru.brinetia.ktotam.screens.widgets

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.sup.dev.android.tools.ToolsResources
import com.sup.dev.android.views.cards.Card
import com.sup.dev.android.views.splash.SplashField
import com.sup.dev.android.views.views.ViewCircleImage
import com.sup.dev.android.views.views.layouts.LayoutCorned

import ru.brinetia.ktotam.R
import ru.brinetia.ktotam.model.entities.MDevice

class CardRelay(
    val screen: ScreenWidgets,
    val mDevice: MDevice
) : Card(R.layout.screen_widgets_card_relay) {

    override fun bindView(view: View) {
        super.bindView(view)

        val vTitle = view.findViewById(R.id.vTitle) as TextView
        val vIcon = view.findViewById(R.id.vIcon) as ViewCircleImage
        val vNumber = view.findViewById(R.id.vNumber) as TextView
        val vTouch = view.findViewById(R.id.vTouch) as LinearLayout

        val buttonColor = ToolsResources.getSecondaryColor(view.context)
        val barDisableColor = ToolsResources.getColor(R.color.grey_500)
        val barEnableColor = ToolsResources.getColor(R.color.color_primary)

        val vFrameP = view.findViewById(R.id.vFrameP) as LayoutCorned
        val vFrameC = view.findViewById(R.id.vFrameC) as LayoutCorned

        val index = screen.getDeviceIndex(mDevice)

        vTitle.text = mDevice.name
        vIcon.setImageResource( R.drawable.ic_baseline_vpn_key_white_24)

        // Null means unselected, which gives grey and primary bars with a blank number; a selected
        // device at index 0 shows "1" on the button color.
        if(index == null){
            vFrameP.setBackgroundColor(barDisableColor)
            vFrameC.setBackgroundColor(barEnableColor)
            vNumber.text = " "
        }else{
            vFrameP.setBackgroundColor(buttonColor)
            vFrameC.setBackgroundColor(buttonColor)
            vNumber.text = "" + (index+1)
        }


        // The index is captured at bind time, so a tap selects or unselects based on the state at
        // the last bind.
        vTouch.setOnClickListener {
            if (index == null) {
                screen.onSelected(mDevice)
            } else {
                screen.onUnselected(mDevice)
            }

        }

        vTitle.setOnClickListener {
            val s = SplashField()
                .setText(mDevice.name)
                .setMin(1)
                .setOnCancel(R.string.app_cancel)
                .setOnEnter(R.string.app_save) { w, text ->
                    mDevice.name = text
                    // Rebinds this card so the new name appears in the title.
                    update()
                }
            s.asSheetShow()
        }

    }

}
