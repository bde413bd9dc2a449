/*
 * Requests the SIP account for a given SIP address with a POST whose body holds sip_address, using
 * timeouts of 15000. When Response is constructed, it parses the data object into an MSip.
 */
package ru.brinetia.ktotam.controllers.api.users

import com.sup.dev.java.libs.api.ApiResult
import com.sup.dev.java.libs.http_api.HttpRequest
import com.sup.dev.java.libs.json.Json

import ru.brinetia.ktotam.controllers.api.ControllerApi
import ru.brinetia.ktotam.controllers.api._root.RKtoTamRequest
import ru.brinetia.ktotam.controllers.api._root.RKtoTamResponse
import ru.brinetia.ktotam.model.entities.MSip

class RUsersGetSipAccount(val sipAddress: String) : RKtoTamRequest<RUsersGetSipAccount.Response>() {
    override fun instanceHttpRequest(): HttpRequest {
        val params = HttpRequest().setUrl(ControllerApi.server + "/users/resident/get_sip_account/")
                .setPOST()
                .setReadTimeout(15000)
                .setConnectionTimeout(15000)
                .setJson(Json().put("sip_address", sipAddress))
        return params
    }

    override fun instanceResponse(result: ApiResult): Response {
        return Response(result)
    }

    class Response(result: ApiResult) : RKtoTamResponse(result) {
        val mSip: MSip

        init {
            val json = Json(result.text)
            // If data is missing, an empty Json is used instead, so MSip.fromJson always gets an
            // object to read.
            mSip = MSip.fromJson(json.getJson("data") ?: Json())
        }
    }
}
