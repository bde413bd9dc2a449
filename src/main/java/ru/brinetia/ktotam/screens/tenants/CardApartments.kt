/*
 * Shows one apartment as an address row whose icon and click action depend on whether the user
 * owns it. bindView reads isOwner twice, once for the arrow icon and once inside the click
 * listener. Owners open ScreenTenants for that apartment. Tenants get a confirmation dialog that
 * sends RDeleteApartments. Both paths end in onDelete, which the list owner uses to reload.
 */
package ru.brinetia.ktotam.screens.tenants

import android.view.View
import com.sup.dev.android.libs.screens.navigator.Navigator
import com.sup.dev.android.tools.ToolsApi
import com.sup.dev.android.tools.ToolsToast
import com.sup.dev.android.views.cards.Card
import com.sup.dev.android.views.settings.SettingsArrow
import com.sup.dev.android.views.splash.SplashAlert
import ru.brinetia.ktotam.R
import ru.brinetia.ktotam.controllers.ControllerDevices
import ru.brinetia.ktotam.controllers.api.ControllerApi
import ru.brinetia.ktotam.controllers.api.users.RDeleteApartments
import ru.brinetia.ktotam.model.entities.MApartment

class CardApartments(val mApartments:MApartment, val onDelete:()->Unit): Card(R.layout.screen_appartments_card) {

    override fun bindView(view: View) {
        val vButton = view.findViewById(R.id.vButton) as SettingsArrow

        //  Set Icon by Owner or Tenant
        if (!isOwner())
            // Tenants see a delete icon because their click removes the address instead of opening
            // another screen.
            vButton.vArrow.setImageResource(R.drawable.ic_baseline_delete_24)
        else
            vButton.vArrow.setImageResource(R.drawable.ic_keyboard_arrow_right_white_24dp)

        //  Full Address
        vButton.setTitle(ControllerDevices.getAddress(mApartments))

        //  Button Listener
        vButton.setOnClickListener {
            // The lambda given to ScreenTenants only forwards to onDelete. In the tenant branch
            // the request runs under a progress dialog, and onDelete fires only on success, after
            // the toast. Errors go to ControllerApi.showError and leave the list unchanged.
            if (isOwner()) {

                //  Owner. go to ScreenTenants
                Navigator.to(ScreenTenants( mApartments.id, ControllerDevices.getAddress(mApartments) ) {
                    //  Reload List
                    onDelete()
                })

            }else  {

                //  Tenant. Ask for delete
                SplashAlert()
                    .setText(R.string.tenants_remove_address)
                    .setOnCancel(R.string.app_cancel)
                    .setOnEnter(R.string.app_delete) { ToolsApi.sendProgressDialog(RDeleteApartments(mApartments.id)
                        .onComplete { ToolsToast.show(R.string.tenants_removed_address); onDelete() }
                        .onError { ControllerApi.showError(it) }
                    )}.asDialogShow()

            }
        }
    }

    private fun isOwner():Boolean{
        // Only an owner value equal to 1 counts as owner; any other number is treated as tenant.
        // For example, owner 0 gives the delete icon and the removal dialog.
        return mApartments.owner.toInt() == 1
    }

}
