/*
 * Builds a PUT to the push server's intercom path with an event parameter of 150 and a JSON body
 * holding the push token, its service code, a fixed application value and the id; the base
 * HttpApiRequest sends it.
 */
package ru.brinetia.ktotam.controllers.api.push

import com.sup.dev.java.libs.http_api.HttpApiRequest
import com.sup.dev.java.libs.http_api.HttpRequest
import com.sup.dev.java.libs.json.Json

import ru.brinetia.ktotam.app.Constants

class RPushConfirm(val token: String, val id: String, val serviceCode: Int) : HttpApiRequest() {
    override fun instanceHttpRequest(): HttpRequest {
        return HttpRequest().setUrl(Constants.PUSH_SERVER+"/intercom/")
                .setPUT()
                .param("event", "150")
                .setJson(Json()
                        .put("token", token)
                        .put("serviceCode", serviceCode)
                        .put("application", "Brinetia_KtoTam")
                        .put("id", id)
                )
    }
}
