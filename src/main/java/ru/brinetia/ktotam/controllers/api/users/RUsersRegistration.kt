/*
 * Registers a resident with a POST whose JSON body carries the phone, the three name parts and an
 * activation password. The Response adds nothing beyond what RKtoTamResponse reads.
 */
package ru.brinetia.ktotam.controllers.api.users

import com.sup.dev.java.libs.api.ApiResult
import com.sup.dev.java.libs.http_api.HttpRequest
import com.sup.dev.java.libs.json.Json

import ru.brinetia.ktotam.controllers.api.ControllerApi
import ru.brinetia.ktotam.controllers.api._root.RKtoTamRequest
import ru.brinetia.ktotam.controllers.api._root.RKtoTamResponse

class RUsersRegistration(val phone: String, val lastname: String, val firstname: String, val patronymic: String, val activationPassword: String) : RKtoTamRequest<RUsersRegistration.Response>() {


    override fun instanceHttpRequest(): HttpRequest {
        // The JSON keys are camelCase (lastName, firstName, activationPassword), while the
        // constructor uses lastname and firstname. All values are sent unchanged, so an empty
        // string goes out as an empty field.
        return HttpRequest().setUrl(ControllerApi.server + "/users/resident/registration/")
                .setPOST()
                .setJson(Json()
                        .put("phone", phone)
                        .put("lastName", lastname)
                        .put("firstName", firstname)
                        .put("patronymic", patronymic)
                        .put("activationPassword", activationPassword))
    }

    override fun instanceResponse(result: ApiResult): Response {
        return Response(result)
    }

    class Response(result: ApiResult) : RKtoTamResponse(result) {

    }
}
