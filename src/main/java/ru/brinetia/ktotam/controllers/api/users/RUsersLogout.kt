/*
 * Builds a logout POST whose body lists the device's push tokens with their matching service
 * codes. The result is wrapped in a Response that adds nothing beyond RKtoTamResponse.
 */
package ru.brinetia.ktotam.controllers.api.users

import com.sup.dev.java.libs.api.ApiResult
import com.sup.dev.java.libs.http_api.HttpRequest
import com.sup.dev.java.libs.json.Json
import com.sup.dev.java.libs.json.JsonArray

import ru.brinetia.ktotam.app.Constants
import ru.brinetia.ktotam.controllers.api.ControllerApi
import ru.brinetia.ktotam.controllers.api._root.RKtoTamRequest
import ru.brinetia.ktotam.controllers.api._root.RKtoTamResponse

class RUsersLogout(val tokenFCM: String?, val tokenJPUSH: String?) : RKtoTamRequest<RUsersLogout.Response>() {
    override fun instanceHttpRequest(): HttpRequest {
        // Tokens and service codes are added in pairs, FCM first and then JPUSH, so the two arrays
        // always have equal length. A null or empty token adds nothing, and with no tokens both
        // arrays are sent empty.
        val tokens = JsonArray()
        val serviceCodes = JsonArray()

        if (!tokenFCM.isNullOrEmpty()) {
            tokens.put(tokenFCM!!)
            serviceCodes.put(Constants.PUSH_SERVICE_CODE_FCM)
        }
        if (!tokenJPUSH.isNullOrEmpty()) {
            tokens.put(tokenJPUSH!!)
            serviceCodes.put(Constants.PUSH_SERVICE_CODE_JPUSH)
        }

        // Unlike the confirm requests, this body carries only token and service_code, with no
        // phone, strict flags or delivery confirmation.
        val json = Json()
                .put("token", tokens)
                .put("service_code", serviceCodes)

        return HttpRequest().setUrl(ControllerApi.server + "/users/resident/logout/")
                .setPOST()
                .setJson(json)
    }

    override fun instanceResponse(result: ApiResult): Response {
        return Response(result)
    }

    class Response(result: ApiResult) : RKtoTamResponse(result) {

    }
}
