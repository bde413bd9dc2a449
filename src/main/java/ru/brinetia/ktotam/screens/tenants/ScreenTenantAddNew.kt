/*
 * Screen for adding a tenant to an apartment. It builds a 500×500 QR bitmap from the key and shows
 * it, fading out the progress bar and fading in the image when the bitmap arrives. A button opens
 * the contacts screen for the same apartment and title.
 */
package ru.brinetia.ktotam.screens.tenants

import android.Manifest
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar

import com.sup.dev.android.libs.screens.Screen
import com.sup.dev.android.libs.screens.navigator.Navigator
import com.sup.dev.android.tools.ToolsPermission
import com.sup.dev.android.tools.ToolsToast
import com.sup.dev.android.tools.ToolsView

import ru.brinetia.ktotam.R

class ScreenTenantAddNew(
        val apartmentId: String,
        val title: String,
        val key: String
) : Screen(R.layout.screen_tenant_add) {

    private val vImage: ImageView = findViewById(R.id.vImage)
    private val vProgress: ProgressBar = findViewById(R.id.vProgress)
    private val vAddFromContacts: Button = findViewById(R.id.vAddFromContacts)
    private var qrLoader = LoaderQR(key, 500, 500)

    init {
        disableNavigation()
        setTitle(R.string.tenants_add_new_tenant_title)
        // Stays visible until the QR callback swaps it for the image.
        vProgress.visibility = View.VISIBLE
        qrLoader.get { result ->
            ToolsView.toAlpha(vProgress)
            vImage.setImageBitmap(result)
            ToolsView.fromAlpha(vImage)
        }
        vAddFromContacts.setOnClickListener { onAddFromContactsClicked() }
    }

    fun onAddFromContactsClicked() {
        // If the permission is already held, it goes straight to the contacts screen; otherwise it
        // asks for it, and a denial only shows a toast.
        if (ToolsPermission.hasPermission(Manifest.permission.READ_CONTACTS)) Navigator.to(ScreenTenantsContacts(apartmentId, title))
        else ToolsPermission.requestReadContactsPermission({Navigator.to(ScreenTenantsContacts(apartmentId, title))}, {ToolsToast.show(R.string.app_error_permission_contacts)})
    }
}
