/*
 * Fetches a single device by id. The request POSTs a JSON body holding deviceId, and the Response
 * parses the reply's data object into an MDevice as soon as it is constructed.
 */
package ru.brinetia.ktotam.controllers.api.device

import com.sup.dev.java.libs.api.ApiResult
import com.sup.dev.java.libs.http_api.HttpRequest
import com.sup.dev.java.libs.json.Json

import ru.brinetia.ktotam.controllers.api.ControllerApi
import ru.brinetia.ktotam.controllers.api._root.RKtoTamRequest
import ru.brinetia.ktotam.controllers.api._root.RKtoTamResponse
import ru.brinetia.ktotam.model.entities.MDevice

class RDeviceGet(val deviceId: String) : RKtoTamRequest<RDeviceGet.Response>() {
    override fun instanceHttpRequest(): HttpRequest {
        return HttpRequest().setUrl(ControllerApi.server + "/devices/resident/get_device/")
                .setJson(Json().put("deviceId", deviceId))
                .setPOST()
    }

    override fun instanceResponse(result: ApiResult): Response {
        return Response(result)
    }

    class Response (result: ApiResult): RKtoTamResponse(result) {

        /**
         * If the reply has no data object, an empty Json is passed to fromJson instead.
         */
        val mDevice: MDevice = MDevice.fromJson(Json(result.text).getJson("data", Json()))

    }

}
