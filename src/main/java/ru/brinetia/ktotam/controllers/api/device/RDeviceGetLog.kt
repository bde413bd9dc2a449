/*
 * Loads the resident device log with a GET. When the Response is constructed, it converts every
 * entry of the reply's data array into an MDeviceLog and keeps the array order.
 */
package ru.brinetia.ktotam.controllers.api.device

import com.sup.dev.java.libs.api.ApiResult
import com.sup.dev.java.libs.http_api.HttpRequest
import com.sup.dev.java.libs.json.Json
import com.sup.dev.java.libs.json.JsonArray

import ru.brinetia.ktotam.controllers.api.ControllerApi
import ru.brinetia.ktotam.controllers.api._root.RKtoTamRequest
import ru.brinetia.ktotam.controllers.api._root.RKtoTamResponse
import ru.brinetia.ktotam.model.entities.MDeviceLog

class RDeviceGetLog : RKtoTamRequest<RDeviceGetLog.Response>() {
    override fun instanceHttpRequest(): HttpRequest {
        return HttpRequest().setUrl(ControllerApi.server + "/devices/resident/logs/")
                .setGET()
    }

    override fun instanceResponse(result: ApiResult): Response {
        return Response(result)
    }

    class Response (result: ApiResult): RKtoTamResponse(result) {

        var devicesLogList = ArrayList<MDeviceLog>()
        init {
            var jsonArray = Json(result.text).getJsonArray("data")
            // With no data array, the substituted empty array makes the loop run zero times, so
            // devicesLogList stays empty. Three entries would give indices 0 to 2 and three items.
            if (jsonArray == null)  jsonArray = JsonArray()
            for (i in 0 until jsonArray.size()) devicesLogList.add(MDeviceLog.fromJson(jsonArray.getJson(i)))
        }

    }

}
