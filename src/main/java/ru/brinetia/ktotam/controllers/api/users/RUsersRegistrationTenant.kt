/*
 * Posts the same five fields as RUsersRegistration, but to the registration_tenant path. The
 * Response adds nothing beyond what RKtoTamResponse reads.
 */
package ru.brinetia.ktotam.controllers.api.users

import com.sup.dev.java.libs.api.ApiResult
import com.sup.dev.java.libs.http_api.HttpRequest
import com.sup.dev.java.libs.json.Json

import ru.brinetia.ktotam.controllers.api.ControllerApi
import ru.brinetia.ktotam.controllers.api._root.RKtoTamRequest
import ru.brinetia.ktotam.controllers.api._root.RKtoTamResponse

class RUsersRegistrationTenant(val phone: String, val lastName: String, val firstName: String, val patronymic: String, val activationPassword: String) : RKtoTamRequest<RUsersRegistrationTenant.Response>() {


    override fun instanceHttpRequest(): HttpRequest {
        // All five values are non-null strings that are put into the body as they are, with no
        // trimming or empty checks. Here the constructor names already match the camelCase JSON
        // keys.
        return HttpRequest().setUrl(ControllerApi.server + "/users/resident/registration_tenant/")
                .setPOST()
                .setJson(Json()
                        .put("phone", phone)
                        .put("lastName", lastName)
                        .put("firstName", firstName)
                        .put("patronymic", patronymic)
                        .put("activationPassword", activationPassword))
    }

    override fun instanceResponse(result: ApiResult): Response {
        return Response(result)
    }

    class Response(result: ApiResult) : RKtoTamResponse(result) {

    }
}
