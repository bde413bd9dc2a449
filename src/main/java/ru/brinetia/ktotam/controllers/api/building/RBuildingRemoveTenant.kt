/*
 * Removes a tenant from an apartment by posting to the deactivate_tenant endpoint. The reply
 * carries nothing beyond the base response.
 */
package ru.brinetia.ktotam.controllers.api.building

import com.sup.dev.java.libs.api.ApiResult
import com.sup.dev.java.libs.http_api.HttpRequest
import com.sup.dev.java.libs.json.Json

import ru.brinetia.ktotam.controllers.api.ControllerApi
import ru.brinetia.ktotam.controllers.api._root.RKtoTamRequest
import ru.brinetia.ktotam.controllers.api._root.RKtoTamResponse

class RBuildingRemoveTenant(val apartmentId: String, val tenantId: String): RKtoTamRequest<RBuildingRemoveTenant.Response>() {

    class Response(result:ApiResult): RKtoTamResponse(result)

    override fun instanceHttpRequest(): HttpRequest {
        return HttpRequest().setUrl(ControllerApi.server + "/building/resident/deactivate_tenant/").setPOST().setJson(Json().put("apartment_id", apartmentId)
                .put("user_id", tenantId))
    }

    override fun instanceResponse(result: ApiResult) = Response(result)

}
