/*
 * Fetches a single device by MAC address, and the Response parses the reply's data object into an
 * MDevice when it is built.
 */
package ru.brinetia.ktotam.controllers.api.device

import com.sup.dev.java.libs.api.ApiResult
import com.sup.dev.java.libs.http_api.HttpRequest
import com.sup.dev.java.libs.json.Json

import ru.brinetia.ktotam.controllers.api.ControllerApi
import ru.brinetia.ktotam.controllers.api._root.RKtoTamRequest
import ru.brinetia.ktotam.controllers.api._root.RKtoTamResponse
import ru.brinetia.ktotam.model.entities.MDevice

class RDeviceGetByMac(val mac: String) : RKtoTamRequest<RDeviceGetByMac.Response>() {
    override fun instanceHttpRequest(): HttpRequest {
        // This is the same endpoint RDeviceGet uses. Only the body key differs: deviceMac here
        // instead of deviceId.
        return HttpRequest().setUrl(ControllerApi.server + "/devices/resident/get_device/")
            .setJson(Json().put("deviceMac", mac))
            .setPOST()
    }

    override fun instanceResponse(result: ApiResult): Response {
        return Response(result)
    }

    class Response (result: ApiResult): RKtoTamResponse(result) {

        /**
         * A missing data object results in an empty Json being handed to fromJson.
         */
        val mDevice: MDevice = MDevice.fromJson(Json(result.text).getJson("data", Json()))

    }

}
