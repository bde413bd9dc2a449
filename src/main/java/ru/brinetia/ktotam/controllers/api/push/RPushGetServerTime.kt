/*
 * Builds a bodiless GET to the push server's intercom path with an event parameter of 130, and
 * sets connection and read timeouts of 5000 each.
 */
package ru.brinetia.ktotam.controllers.api.push

import com.sup.dev.java.libs.http_api.HttpApiRequest
import com.sup.dev.java.libs.http_api.HttpRequest

import ru.brinetia.ktotam.app.Constants

class RPushGetServerTime(): HttpApiRequest() {
    override fun instanceHttpRequest(): HttpRequest {
        return HttpRequest().setUrl(Constants.PUSH_SERVER+"/intercom/")
                .setGET()
                .setConnectionTimeout(5000)
                .setReadTimeout(5000)
                .param("event", "130")
    }
}
