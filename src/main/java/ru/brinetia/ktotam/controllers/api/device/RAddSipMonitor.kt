/*
 * Registers a SIP monitor for an apartment. It POSTs the model, MAC, HTTP port, device login and
 * password, and apartment id as one JSON body to the resident sip-monitor endpoint. The result is
 * wrapped in a Response that adds no fields of its own.
 */
package ru.brinetia.ktotam.controllers.api.device

import com.sup.dev.java.libs.api.ApiResult
import com.sup.dev.java.libs.http_api.HttpRequest
import com.sup.dev.java.libs.json.Json

import ru.brinetia.ktotam.controllers.api.ControllerApi
import ru.brinetia.ktotam.controllers.api._root.RKtoTamRequest
import ru.brinetia.ktotam.controllers.api._root.RKtoTamResponse

class RAddSipMonitor(

    val model: String,
    val mac: String,
    val httpPort: Int,
    val deviceLogin: String,
    val devicePassword: String,
    val apartmentId: String
) : RKtoTamRequest<RAddSipMonitor.Response>() {
    override fun instanceHttpRequest(): HttpRequest {
        // The key names have to match what the server reads. httpPort goes in as a number and
        // every other value as a string.
        val json = Json().put("model", model)
            .put("mac", mac)
            .put("httpPort", httpPort)
            .put("deviceLogin", deviceLogin)
            .put("devicePassword", devicePassword)
            .put("apartmentId", apartmentId)
        return HttpRequest().setUrl(ControllerApi.server + "/devices/resident/sip-monitor/")
            .setPOST()
            .setJson(json)
    }

    override fun instanceResponse(result: ApiResult): Response {
        return Response(result)
    }

    class Response (result: ApiResult): RKtoTamResponse(result) {

    }
}
