/*
 * Requests the activation password of one apartment by its id and exposes it as data. The reply
 * text is parsed once, when Response is built.
 */
package ru.brinetia.ktotam.controllers.api.building

import com.sup.dev.java.libs.api.ApiResult
import com.sup.dev.java.libs.http_api.HttpRequest
import com.sup.dev.java.libs.json.Json

import ru.brinetia.ktotam.controllers.api.ControllerApi
import ru.brinetia.ktotam.controllers.api._root.RKtoTamRequest
import ru.brinetia.ktotam.controllers.api._root.RKtoTamResponse

class RBuildingGetApartmentActivationKey(val apartmentId: String) : RKtoTamRequest<RBuildingGetApartmentActivationKey.Response>() {

    class Response(result:ApiResult): RKtoTamResponse(result) {
        /**
         * Uses an empty-string fallback instead of null, so callers cannot tell a missing field
         * from an empty password.
         */
        val data = Json(result.text).getString("data", "")
    }

    override fun instanceHttpRequest(): HttpRequest {
        return HttpRequest().setUrl(ControllerApi.server + "/building/resident/get_apartment_activation_password/").setPOST().setJson(Json().put("apartment_id", apartmentId))
    }

    override fun instanceResponse(result: ApiResult) = Response(result)

}
