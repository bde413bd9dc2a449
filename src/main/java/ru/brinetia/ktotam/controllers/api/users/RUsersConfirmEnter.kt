/*
 * Confirms a login by sending the confirmation code and phone together with any push tokens the
 * device holds, then parses the returned user. instanceHttpRequest builds the JSON body and the
 * request. instanceResponse wraps the ApiResult in Response, and Response reads the user in its
 * init, so mUser is set as soon as the object exists.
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

class RUsersConfirmEnter(val confirmCode: String, val phone: String, val tokenFCM: String?, val tokenJPUSH:String?, val strict: Boolean, val strictSingleDevice: Boolean) : RKtoTamRequest<RUsersConfirmEnter.Response>() {

    override fun instanceHttpRequest(): HttpRequest {
        // tokens and serviceCodes are parallel arrays, and each non-empty token adds one entry to
        // both, so service_code[i] names the service of token[i]. With only a JPUSH token, both
        // arrays hold one entry with the JPUSH code. With neither token, both arrays are sent
        // empty.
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
                .put("code", confirmCode)
                .put("phone", phone)
                .put("strict", strict)
                .put("strict_sessions", strictSingleDevice)
                .put("token", tokens)
                .put("service_code", serviceCodes)
                .put("push_delivery_confirmation", 1)

        // This request uses 10000 for both timeouts, which is longer than the login request, where
        // only the connection timeout is set.
        return HttpRequest().setUrl(ControllerApi.server + "/users/resident/confirm_enter/")
                .setJson(json)
                .setReadTimeout(10000)
                .setConnectionTimeout(10000)
                .setPOST()
    }

    override fun instanceResponse(result: ApiResult): Response {
        return Response(result)
    }

    class Response(result: ApiResult) : RKtoTamResponse(result) {

        val mUser: MUser

        init {
            // If data is missing, an empty Json is used in its place, so MUser.fromJson always
            // gets an object to read.
            val json = Json(result.text)
            mUser = MUser.fromJson(json.getJson("data") ?: Json())
        }

    }
}
