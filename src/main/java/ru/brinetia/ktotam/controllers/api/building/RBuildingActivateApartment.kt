/*
 * Activates an apartment with an activation key and registers this device's push tokens in the
 * same POST. Tokens and their service codes go into two parallel arrays, which are filled only for
 * tokens that are present.
 */
package ru.brinetia.ktotam.controllers.api.building

import com.sup.dev.java.libs.api.ApiResult
import com.sup.dev.java.libs.http_api.HttpRequest
import com.sup.dev.java.libs.json.Json
import com.sup.dev.java.libs.json.JsonArray

import ru.brinetia.ktotam.app.Constants
import ru.brinetia.ktotam.controllers.api.ControllerApi
import ru.brinetia.ktotam.controllers.api._root.RKtoTamRequest
import ru.brinetia.ktotam.controllers.api._root.RKtoTamResponse

class RBuildingActivateApartment(val tokenFCM: String?, val tokenJPUSH: String?, val key: String) : RKtoTamRequest<RBuildingActivateApartment.Response>() {

    class Response(result: ApiResult) : RKtoTamResponse(result)

    override fun instanceHttpRequest(): HttpRequest {
        /**
         * Both arrays stay index-aligned: each accepted token appends one entry to each array, so
         * with both tokens present they hold FCM first, then JPush.
         */
        val token = JsonArray()
        val serviceCode = JsonArray()

        // Service codes: 3 - FCM, 5 - JPush
        if (!tokenFCM.isNullOrEmpty()) {
            token.put(tokenFCM)
            serviceCode.put(Constants.PUSH_SERVICE_CODE_FCM)
        }
        if (!tokenJPUSH.isNullOrEmpty()) {
            token.put(tokenJPUSH)
            serviceCode.put(Constants.PUSH_SERVICE_CODE_JPUSH)
        }
        return HttpRequest()
                .setUrl(ControllerApi.server + "/building/resident/activate_apartment/")
                .setPOST()
                .setJson(Json()
                        .put("activationPassword", key)
                        .put("token", token)
                        .put("service_code", serviceCode)
                        .put("push_delivery_confirmation", 1)
                )
                .setConnectionTimeout(10000)
                .setReadTimeout(10000)
    }

    override fun instanceResponse(result: ApiResult): Response = Response(result)
}
