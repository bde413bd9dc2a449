/*
 * Shows one apartment's tenants and SIP monitors in a loading list, and lets the user remove
 * either, add a tenant, add a monitor from a scanned QR code, or delete the apartment address.
 * reloadTenants fetches the data, puts the current user first, and passes tenants followed by
 * monitors to the adapter, where map turns each item into a card. Each add or remove request runs
 * under a progress dialog and calls reload on success, so the list is fetched again. onResume
 * calls reloadBottom, so the list is also refreshed whenever the screen is resumed.
 */
package ru.brinetia.ktotam.screens.tenants

import android.view.View
import android.widget.LinearLayout
import com.sup.dev.android.libs.screens.navigator.Navigator
import com.sup.dev.android.tools.ToolsApi
import com.sup.dev.android.tools.ToolsPermission
import com.sup.dev.android.tools.ToolsResources
import com.sup.dev.android.tools.ToolsToast
import com.sup.dev.android.tools.ToolsView
import com.sup.dev.android.views.cards.Card
import com.sup.dev.android.views.cards.CardSpace
import com.sup.dev.android.views.screens.SLoadingRecycler
import com.sup.dev.android.views.splash.SplashAlert
import com.sup.dev.android.views.splash.SplashMenu
import com.sup.dev.java.libs.debug.err
import com.sup.dev.java.libs.json.Json
import kotlin.reflect.KClass
import ru.brinetia.ktotam.R
import ru.brinetia.ktotam.controllers.ControllerUser
import ru.brinetia.ktotam.controllers.api.ControllerApi
import ru.brinetia.ktotam.controllers.api._root.ApiExceptionKtoTam
import ru.brinetia.ktotam.controllers.api.building.RBuildingGetApartmentActivationKey
import ru.brinetia.ktotam.controllers.api.building.RBuildingGetApartmentTenantsList
import ru.brinetia.ktotam.controllers.api.building.RBuildingRemoveTenant
import ru.brinetia.ktotam.controllers.api.device.RAddSipMonitor
import ru.brinetia.ktotam.controllers.api.device.RDeviceRemoveSipMonitor
import ru.brinetia.ktotam.controllers.api.users.RDeleteApartments
import ru.brinetia.ktotam.model.entities.MSipMonitor
import ru.brinetia.ktotam.model.entities.MTenant
import ru.brinetia.ktotam.screens.qr.ScreenQRCapture

class ScreenTenants(val apartmentId:String, val title:String, val onDeleted:()->Unit) : SLoadingRecycler<Card, Any>() {

    init {

        // The back icon is shown only if the screen current at construction time is
        // ScreenTenantsApartments.
        setHasToolbarBackIcon(Navigator.getCurrent() is ScreenTenantsApartments)
        setTitle(title)
        setTextErrorNetwork(R.string.app_error_internet)
        setTextRetry(R.string.app_repeat)

        addToolbarIcon(R.drawable.ic_menu_white) { onMenuItemClicked(it) }

        adapter!!.setShowLoadingCard(false)
        // One request returns the whole list, so lockBottom is called after every load to stop the
        // adapter asking for further pages.
        adapter!!.setBottomLoader { onLoad, cards ->  reloadTenants(onLoad); adapter!!.lockBottom() }

        // Any earlier CardSpace is removed before a new one is added, so only one 72-unit spacer
        // stays at the end after repeated loads.
        adapter!!.addOnLoadedPack_NotEmpty {
            adapter!!.remove(CardSpace::class)
            adapter!!.add(CardSpace(72))
        }

    }

    override fun onResume() {
        super.onResume()
        adapter!!.reloadBottom()
    }

    override fun classOfCard(): KClass<Card> = Card::class

    /**
     * Every item that is not an MTenant is cast to MSipMonitor, so any other type in the list
     * would throw ClassCastException. The second CardTenant argument is true exactly when the
     * tenant's userId is empty.
     */
    override fun map(item: Any): Card = if (item is MTenant) CardTenant(item, item.userId.isEmpty()) { onDeleteTenantClicked(it) } else CardSipMonitor((item as MSipMonitor)) { onDeleteSipMonitorClicked(it) }


    fun reloadTenants(onLoad: (Array<Any?>?) -> Unit) {
        RBuildingGetApartmentTenantsList(apartmentId)
                .onResponse {
                    // the current user is listed first as the apartment owner
                    it.tenantsList.add(0, instanceOwner())
                    // The combined order is owner, other tenants, then monitors. For example, two
                    // tenants and one monitor from the server give four items, with the owner at
                    // index 0.
                    val list = ArrayList<Any?>()
                    list.addAll(it.tenantsList)
                    list.addAll(it.sipMonitorsList)
                    onLoad(list.toTypedArray())
                }
                .onError {
                    // On error, null is passed instead of an array, which lets the adapter tell a
                    // failed load apart from an empty one.
                    onLoad(null)
                }
                .send()
    }

    private fun instanceOwner():MTenant {
        val tenant = MTenant()
        // The `!!` operators throw if any of the three name fields of ControllerUser is null, so
        // they must be loaded before this screen loads.
        tenant.firstname = ControllerUser.userFirstname!!
        tenant.lastname = ControllerUser.userLastname!!
        tenant.patronymic = ControllerUser.userPatronymic!!
        return tenant
    }

    /**
     * The tenant is removed by its userId. Success reloads the whole list instead of dropping just
     * the one card.
     */
    private fun onDeleteTenantClicked(tenant:MTenant) {
        ToolsApi.sendProgressDialog(
                RBuildingRemoveTenant(apartmentId, tenant.userId)
                        .onComplete { reload() }
                        .onError { ToolsToast.show(R.string.app_error_conection) }
        )
    }

    private fun onDeleteSipMonitorClicked(sipmonitor:MSipMonitor) {
        ToolsApi.sendProgressDialog(
                RDeviceRemoveSipMonitor(sipmonitor.mac)
                        .onComplete { reload() }
                        .onError { ToolsToast.show(R.string.app_error_unknown) }
        )
    }

    private fun onMenuItemClicked(view:View) {
        val addTenantText = context.getString(R.string.add_tenant)
        val addSipText = context.getString(R.string.add_sip_monitor)

        SplashMenu()
                .add(addTenantText) { onTenantClicked() }
                .add(addSipText) { onAddSipMonitorClicked() }
                .add(ToolsResources.s(R.string.add_apartment_delete_address)) {
                    SplashAlert()
                            .setText(R.string.tenants_remove_address)
                            .setOnCancel(R.string.app_cancel)
                            .setOnEnter(R.string.app_delete) {
                                ToolsApi.sendProgressDialog(
                                        RDeleteApartments(apartmentId)
                                                .onComplete {
                                                    ToolsToast.show(R.string.tenants_removed_address)
                                                    // The screen removes itself first, then onDeleted
                                                    // lets its creator react to the deleted address.
                                                    Navigator.remove(this)
                                                    onDeleted()
                                                }
                                                .onError { ToolsToast.show(R.string.app_error_conection) }
                                )
                            }.asDialogShow()
                }
                .apply { (vContainer.layoutParams as LinearLayout.LayoutParams).topMargin = ToolsView.dpToPx(18).toInt() }
                .apply { (vContainer.layoutParams as LinearLayout.LayoutParams).bottomMargin = ToolsView.dpToPx(18).toInt() }
                .asDialogShow()
    }

    private fun onAddSipMonitorClicked() {
        ToolsPermission.requestCameraPermission(
                { Navigator.to(ScreenQRCapture { code, screenQRCapture ->
                        Navigator.remove(screenQRCapture)
                        onQRRecognized(code)
                    })
                },
                {
                    ToolsToast.show(R.string.app_error_permission_camera)
                }
        )
    }

    // QR payload: key=value pairs separated by ';'
    internal fun onQRRecognized(key:String) {
        val json = Json()
        try {
            // Each segment is split at every '=', and only the first two parts are kept.
            // "HttpPort=80" stores HttpPort as "80", and "User=a=b" stores User as "a". A segment
            // with no '=' throws on list[1], which leads to the toast below.
            for (s in key.split(";")) {
                val list = s.split("=")

                json.put(list[0], list[1])
            }
        }catch (e:Exception) {
            err(e)
            ToolsToast.show(R.string.tenants_error_wrong_qr_code)
            return
        }

        // All five keys must be present, otherwise the code is rejected before any request is
        // sent.
        if(!json.containsKey("Model") || !json.containsKey("MAC") || !json.containsKey("HttpPort") || !json.containsKey("User") || !json.containsKey("Password")){
            ToolsToast.show(R.string.tenants_error_wrong_qr_code)
            return
        }

        // The apartmentId is sent with the scanned fields, so the monitor is registered for this
        // apartment.
        val monitor = RAddSipMonitor(json.getString("Model"), json.getString("MAC"), json.getInt("HttpPort"), json.getString("User"), json.getString("Password"), apartmentId)

        ToolsApi.sendProgressDialog(
                monitor
                        .onResponse {  reload() }
                        .onError {
                            // Only the server code for an already registered monitor gets its own
                            // message. Every other failure goes to the shared error handler.
                            if(it is ApiExceptionKtoTam && it.errorcode == "SipMonitorIsAlreadyRegistered")
                                ToolsToast.show(R.string.sip_monitor_registered_error)
                            else
                                ControllerApi.showError(it)
                        }
        )

    }

    private fun onTenantClicked() {
        ToolsApi.sendProgressDialog(
                RBuildingGetApartmentActivationKey(apartmentId)
                        .onResponse {
                            // The activation key from the response is passed on to the add-tenant
                            // screen together with this apartment's id and title.
                            Navigator.to(ScreenTenantAddNew(apartmentId, title, it.data))
                        }
                        .onError { ControllerApi.showError(it) }
        )
    }

}
