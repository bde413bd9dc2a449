/*
 * Registers a new tenant for an apartment by posting name, phone and apartment id. The required
 * fields always go into the JSON, while the patronymic is optional.
 */
package ru.brinetia.ktotam.controllers.api.building

import com.sup.dev.java.libs.api.ApiResult
import com.sup.dev.java.libs.http_api.HttpRequest
import com.sup.dev.java.libs.json.Json

import ru.brinetia.ktotam.controllers.api.ControllerApi
import ru.brinetia.ktotam.controllers.api._root.RKtoTamRequest
import ru.brinetia.ktotam.controllers.api._root.RKtoTamResponse

class RBuildingRegistrationTenant(val phone: String, val lastName: String, val patronymic: String?, val firstName: String, val apartmentId: String) : RKtoTamRequest<RBuildingRegistrationTenant.Response>() {

    class Response(result: ApiResult) : RKtoTamResponse(result)

    override fun instanceHttpRequest(): HttpRequest {
        val json = Json()
                .put("phone", phone)
                .put("lastName", lastName)
                .put("firstName", firstName)
                .put("apartment_id", apartmentId)
        /**
         * The patronymic key is added only when it is non-null and non-empty, so passing null or
         * "" omits it from the body instead of sending an empty value.
         */
        if (!patronymic.isNullOrEmpty()) json.put("patronymic", patronymic)

        return HttpRequest()
                .setUrl(ControllerApi.server + "/building/resident/registration_tenant/")
                .setPOST()
                .setJson(json)
    }

    override fun instanceResponse(result: ApiResult): Response = Response(result)
}
