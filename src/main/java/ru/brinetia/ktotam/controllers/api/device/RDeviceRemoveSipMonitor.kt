/*
 * Removes a SIP monitor by POSTing with no body to the sip-monitor path with its MAC appended. It
 * returns a Response that adds no fields of its own.
 */
package ru.brinetia.ktotam.controllers.api.device

import com.sup.dev.java.libs.api.ApiResult
import com.sup.dev.java.libs.http_api.HttpRequest

import ru.brinetia.ktotam.controllers.api.ControllerApi
import ru.brinetia.ktotam.controllers.api._root.RKtoTamRequest
import ru.brinetia.ktotam.controllers.api._root.RKtoTamResponse

class RDeviceRemoveSipMonitor(val sipMonitorMac: String) : RKtoTamRequest<RDeviceRemoveSipMonitor.Response>() {
    override fun instanceHttpRequest(): HttpRequest {
        // The MAC is appended directly after the trailing slash, so a value X gives
        // .../sip-monitor/X. This is the same path that RAddSipMonitor posts to without a suffix.
        return HttpRequest().setUrl(ControllerApi.server + "/devices/resident/sip-monitor/" + sipMonitorMac)
                .setPOST()
    }

    override fun instanceResponse(result: ApiResult): Response {
        return Response(result)
    }

    class Response (result: ApiResult): RKtoTamResponse(result) {

    }
}
