/*
 * Builds a POST that deactivates one apartment, sending its id as apartment_id in the JSON body.
 * The result is wrapped in a Response that adds nothing beyond RKtoTamResponse.
 */
package ru.brinetia.ktotam.controllers.api.users

import com.sup.dev.java.libs.api.ApiResult
import com.sup.dev.java.libs.http_api.HttpRequest
import com.sup.dev.java.libs.json.Json

import ru.brinetia.ktotam.controllers.api.ControllerApi
import ru.brinetia.ktotam.controllers.api._root.RKtoTamRequest
import ru.brinetia.ktotam.controllers.api._root.RKtoTamResponse

class RDeleteApartments(val apartmentId: String) : RKtoTamRequest<RDeleteApartments.Response>() {
    override fun instanceHttpRequest(): HttpRequest {
        // This path has no trailing slash, unlike the other resident paths in these requests.
        return HttpRequest().setUrl(ControllerApi.server + "/building/resident/deactivate_apartment")
                .setPOST()
                .setJson(Json().put("apartment_id", apartmentId))
    }

    override fun instanceResponse(result: ApiResult): Response {
        return Response(result)
    }

    class Response(result: ApiResult) : RKtoTamResponse(result) {

    }
}
