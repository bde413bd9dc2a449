/*
 * Starts a login for a phone number with a POST whose JSON body holds only phone. The Response
 * adds nothing beyond what RKtoTamResponse reads.
 */
package ru.brinetia.ktotam.controllers.api.users

import com.sup.dev.java.libs.api.ApiResult
import com.sup.dev.java.libs.http_api.HttpRequest
import com.sup.dev.java.libs.json.Json

import ru.brinetia.ktotam.app.Constants
import ru.brinetia.ktotam.controllers.api.ControllerApi
import ru.brinetia.ktotam.controllers.api._root.RKtoTamRequest
import ru.brinetia.ktotam.controllers.api._root.RKtoTamResponse

class RUsersLogin(val phone: String) : RKtoTamRequest<RUsersLogin.Response>() {
    override fun instanceHttpRequest(): HttpRequest {
        return HttpRequest().setUrl(ControllerApi.server + "/users/resident/login/")
                .setConnectionTimeout(Constants.REQUEST_TIMEOUT)
                .setPOST()
                .setJson(Json().put("phone", phone))
    }

    override fun instanceResponse(result: ApiResult): Response {
        return Response(result)
    }

    class Response(result: ApiResult) : RKtoTamResponse(result) {

    }
}
