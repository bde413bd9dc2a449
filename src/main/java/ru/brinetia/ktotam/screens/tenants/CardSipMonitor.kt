/*
 * Shows a SIP monitor by its display MAC, with a delete button. Tapping delete opens a
 * confirmation alert. onClick receives the monitor only if the user confirms, so the caller
 * performs the actual removal.
 */
package ru.brinetia.ktotam.screens.tenants

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.sup.dev.android.views.cards.Card
import com.sup.dev.android.views.splash.SplashAlert
import ru.brinetia.ktotam.R
import ru.brinetia.ktotam.model.entities.MSipMonitor

class CardSipMonitor(val sipmonitor: MSipMonitor, val onClick: (MSipMonitor)->Unit): Card(R.layout.card_sip_monitor) {

    override fun bindView(view: View) {
        val vMac = view.findViewById<TextView>(R.id.vSipMonMac)
        val vSubtitle = view.findViewById<TextView>(R.id.vSipMonSubtitle)
        val vDelBtn = view.findViewById<ImageView>(R.id.vSipMonitorDelete)

        vMac.text = sipmonitor.displayMac
        // The subtitle is forced visible with a fixed label, whatever visibility the layout gives
        // it.
        vSubtitle.visibility = View.VISIBLE
        vSubtitle.setText(R.string.sip_monitor)

        vDelBtn.setOnClickListener{
            onDeleteClicked()
        }
    }

    private fun onDeleteClicked(){
        SplashAlert()
            .setText(R.string.sip_monitor_remove_confirm)
            .setOnCancel(R.string.app_cancel)
            .setOnEnter(R.string.app_remove) {
                onClick(sipmonitor)
            }
            .asDialogShow()
    }
}
