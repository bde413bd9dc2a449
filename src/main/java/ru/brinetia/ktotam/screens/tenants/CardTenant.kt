/*
 * Shows one tenant's full name with a role subtitle and, for non-owners, a delete button. Deletion
 * is confirmed in an alert before onClick receives the tenant, so the caller does the removal.
 */
package ru.brinetia.ktotam.screens.tenants

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.sup.dev.android.views.cards.Card
import com.sup.dev.android.views.splash.SplashAlert
import ru.brinetia.ktotam.R
import ru.brinetia.ktotam.model.entities.MTenant

class CardTenant(val tenant: MTenant, val isOwner: Boolean, val onClick: (MTenant)->Unit): Card(R.layout.card_tenant) {

    override fun bindView(view: View) {
        val vSubtitle = view.findViewById<TextView>(R.id.vTenantSubtitle)
        val vDelBtn = view.findViewById<ImageView>(R.id.vTenantDelete)

        // The name parts are joined as last, first, patronymic with single spaces. An empty
        // patronymic leaves a trailing space.
        val fullName = tenant.lastname + " " + tenant.firstname + " " + tenant.patronymic
        val vName = view.findViewById<View>(R.id.tenant_title) as TextView

        vName.text = fullName
        vSubtitle.setText(if(isOwner) R.string.tenants_owner else R.string.tenants_tenant )
        vDelBtn.visibility = if(isOwner) View.GONE else View.VISIBLE

        vDelBtn.setOnClickListener {
            // Owner rows already hide the button. This check also stops a click from opening the
            // dialog if the view were shown anyway.
            if(!isOwner) {
                  onDeleteClicked()
            }
        }
    }

    private fun onDeleteClicked(){
        SplashAlert()
            .setText(R.string.tenants_remove_confirm)
            .setOnCancel(R.string.app_cancel)
            .setOnEnter(R.string.app_remove) {
                onClick(tenant)
            }
            .asDialogShow()
    }
}
