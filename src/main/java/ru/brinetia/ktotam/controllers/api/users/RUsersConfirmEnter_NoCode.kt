/*
 * Asks the server to log the phone in without a confirmation code, using the login_permitted path,
 * and parses the returned user. The body matches RUsersConfirmEnter except that it has no code
 * field. Push tokens, the strict flags and push_delivery_confirmation are sent the same way. No
 * timeouts are set here.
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
import ru.brinetia.ktotam.model.entities.MUser

class RUsersConfirmEnter_NoCode(val phone: String, val tokenFCM: String?, val tokenJPUSH: String?, val strict: Boolean, val strictSingleDevice: Boolean) : RKtoTamRequest<RUsersConfirmEnter_NoCode.Response>() {

    override fun instanceHttpRequest(): HttpRequest {
        // Each non-empty token adds one token and its matching service code, so the two arrays
        // stay the same length. A null or empty token is skipped.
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

        val json = Json()
                .put("phone", phone)
                .put("strict", strict)
                .put("strict_sessions", strictSingleDevice)
                .put("token", tokens)
                .put("service_code", serviceCodes)
                .put("push_delivery_confirmation", 1)

        return HttpRequest().setUrl(ControllerApi.server + "/users/resident/login_permitted/")
                .setJson(json)
                .setPOST()
    }

    override fun instanceResponse(result: ApiResult): Response {
        return Response(result)
    }

    class Response(result: ApiResult) : RKtoTamResponse(result) {

        val mUser: MUser

        init {
            val json = Json(result.text)
            // If data is absent, an empty Json is used instead, so fromJson still runs and mUser
            // is always assigned.
            mUser = MUser.fromJson(json.getJson("data") ?: Json())

        }

    }
}
