/*
 * Asks the server to generate a temporary key for RFID registration and exposes the returned key.
 * The request posts the strict flag as JSON, and the response reads the "data" field of the reply
 * text.
 */
package ru.brinetia.ktotam.controllers.api.access

import com.sup.dev.java.libs.api.ApiResult
import com.sup.dev.java.libs.http_api.HttpRequest
import com.sup.dev.java.libs.json.Json

import ru.brinetia.ktotam.controllers.api.ControllerApi
import ru.brinetia.ktotam.controllers.api._root.RKtoTamRequest
import ru.brinetia.ktotam.controllers.api._root.RKtoTamResponse

class RAccessGenerateRfidTemporaryKey(val strict: Boolean): RKtoTamRequest<RAccessGenerateRfidTemporaryKey.Response>() {

    class Response(result:ApiResult): RKtoTamResponse(result) {
        /**
         * Read with getStringNull and a null fallback, so callers must handle key being null.
         */
        val key = Json(result.text).getStringNull("data", null)
    }

    override fun instanceHttpRequest(): HttpRequest {
        return HttpRequest().setUrl(ControllerApi.server + "/access/resident/generate_code_rfid_registration/").setPOST().setJson(Json().put("strict", strict))
    }

    override fun instanceResponse(result: ApiResult) = Response(result)

}
