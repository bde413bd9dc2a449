/*
 * Fetches the tenants of one apartment together with its SIP monitors. The POST carries only the
 * apartment id. Response parses the reply text when it is constructed: the "data" array becomes
 * MTenant objects, and the "sip_monitors" array nested under "user_devices" becomes MSipMonitor
 * objects.
 */
package ru.brinetia.ktotam.controllers.api.building

import com.sup.dev.java.libs.api.ApiResult
import com.sup.dev.java.libs.http_api.HttpRequest
import com.sup.dev.java.libs.json.Json
import com.sup.dev.java.libs.json.JsonArray

import ru.brinetia.ktotam.controllers.api.ControllerApi
import ru.brinetia.ktotam.controllers.api._root.RKtoTamRequest
import ru.brinetia.ktotam.controllers.api._root.RKtoTamResponse
import ru.brinetia.ktotam.model.entities.MSipMonitor
import ru.brinetia.ktotam.model.entities.MTenant

class RBuildingGetApartmentTenantsList(val apartmentId: String) : RKtoTamRequest<RBuildingGetApartmentTenantsList.Response>() {

    class Response(result:ApiResult): RKtoTamResponse(result) {

        var tenantsList: ArrayList<MTenant> = ArrayList()
        var sipMonitorsList: ArrayList<MSipMonitor> = ArrayList()

        init {
            // A missing data array falls back to an empty one, which leaves tenantsList empty
            // instead of throwing.
            val jsonArray = Json(result.text).getJsonArray("data") ?: JsonArray()
            for (i in 0 until jsonArray.size()) {
                tenantsList.add(MTenant.fromJson(jsonArray.getJson(i)))
            }
            // A missing user_devices or sip_monitors falls back to an empty container, so
            // sipMonitorsList can be empty while tenantsList has entries.
            val userDevicesJson = Json(result.text).getJson("user_devices") ?: Json()
            val sipMonitorsJson = userDevicesJson.getJsonArray("sip_monitors") ?: JsonArray()
            for (i in 0 until sipMonitorsJson.size()) {
                sipMonitorsList.add(MSipMonitor.fromJson(sipMonitorsJson.getJson(i)))
            }

        }


    }

    override fun instanceHttpRequest(): HttpRequest {
        return HttpRequest().setUrl(ControllerApi.server + "/building/resident/get_apartment_tenant_list/").setPOST().setJson(Json().put("apartment_id", apartmentId))
    }

    override fun instanceResponse(result: ApiResult) = Response(result)

}
