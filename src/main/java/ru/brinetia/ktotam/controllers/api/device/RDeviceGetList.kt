/*
 * Loads the resident device list with a GET that has no body. The Response turns each element of
 * the reply's data array into an MDevice, in array order, while it is constructed.
 */
package ru.brinetia.ktotam.controllers.api.device

import com.sup.dev.java.libs.api.ApiResult
import com.sup.dev.java.libs.http_api.HttpRequest
import com.sup.dev.java.libs.json.Json
import com.sup.dev.java.libs.json.JsonArray

import ru.brinetia.ktotam.controllers.api.ControllerApi
import ru.brinetia.ktotam.controllers.api._root.RKtoTamRequest
import ru.brinetia.ktotam.controllers.api._root.RKtoTamResponse
import ru.brinetia.ktotam.model.entities.MDevice

class RDeviceGetList : RKtoTamRequest<RDeviceGetList.Response>() {
    override fun instanceHttpRequest(): HttpRequest {
        return HttpRequest().setUrl(ControllerApi.server + "/devices/resident/get_device_list/")
                .setGET()
    }

    override fun instanceResponse(result: ApiResult): Response {
        return Response(result)
    }

    class Response (result: ApiResult): RKtoTamResponse(result) {

        var devicesList = ArrayList<MDevice>()
        init {
            var jsonArray = Json(result.text).getJsonArray("data")
            // A missing data array becomes an empty one. The loop then runs zero times and
            // devicesList stays empty rather than the code dereferencing null.
            if (jsonArray == null)  jsonArray = JsonArray()
            // For example, a data array with two entries visits indices 0 and 1 and adds two
            // devices.
            for (i in 0 until jsonArray.size()) devicesList.add(MDevice.fromJson(jsonArray.getJson(i)))
        }

    }

}
