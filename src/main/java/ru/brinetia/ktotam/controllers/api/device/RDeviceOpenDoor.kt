/*
 * Opens a door by sending a GET to a full URL supplied by the caller, without the ControllerApi
 * server prefix.
 */
package ru.brinetia.ktotam.controllers.api.device

import com.sup.dev.java.libs.http_api.HttpApiRequest
import com.sup.dev.java.libs.http_api.HttpRequest

class RDeviceOpenDoor(val openDoorUrl: String) : HttpApiRequest() {
    override fun instanceHttpRequest(): HttpRequest {
        return HttpRequest().setUrl(openDoorUrl)
                .setGET()
    }

}
