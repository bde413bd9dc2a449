/*
 * Accepts a building invitation by posting the activation password as JSON. The reply is wrapped
 * in the base response type with no extra fields.
 */
package ru.brinetia.ktotam.controllers.api.building

import com.sup.dev.java.libs.api.ApiResult
import com.sup.dev.java.libs.http_api.HttpRequest
import com.sup.dev.java.libs.json.Json

import ru.brinetia.ktotam.controllers.api.ControllerApi
import ru.brinetia.ktotam.controllers.api._root.RKtoTamRequest
import ru.brinetia.ktotam.controllers.api._root.RKtoTamResponse

class RBuildingAcceptInvitation(val activationPassword: String) : RKtoTamRequest<RBuildingAcceptInvitation.Response>() {

    class Response(result: ApiResult) : RKtoTamResponse(result)

    override fun instanceHttpRequest(): HttpRequest {
        return HttpRequest()
                .setUrl(ControllerApi.server + "/building/resident/accept_invitation/")
                .setPOST()
                .setJson(Json()
                        .put("activationPassword", activationPassword))
    }

    override fun instanceResponse(result: ApiResult): Response = Response(result)
}
