/*
 * Activates a tenant for an apartment by posting the tenant's phone and the apartment id. The
 * reply carries no fields beyond the base response.
 */
package ru.brinetia.ktotam.controllers.api.building

import com.sup.dev.java.libs.api.ApiResult
import com.sup.dev.java.libs.http_api.HttpRequest
import com.sup.dev.java.libs.json.Json

import ru.brinetia.ktotam.controllers.api.ControllerApi
import ru.brinetia.ktotam.controllers.api._root.RKtoTamRequest
import ru.brinetia.ktotam.controllers.api._root.RKtoTamResponse

class RBuildingActivateTenant(val phone: String,val apartmentId: String) : RKtoTamRequest<RBuildingActivateTenant.Response>() {

    class Response(result: ApiResult) : RKtoTamResponse(result)

    override fun instanceHttpRequest(): HttpRequest {
        return HttpRequest()
                .setUrl(ControllerApi.server + "/building/resident/activate_tenant/")
                .setPOST()
                .setJson(Json()
                        .put("phone", phone)
                        .put("apartment_id", apartmentId))
    }

    override fun instanceResponse(result: ApiResult): Response = Response(result)
}
