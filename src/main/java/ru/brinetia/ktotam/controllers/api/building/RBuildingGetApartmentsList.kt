/*
 * Lists the resident's apartments with a plain GET that sends no body or parameters. Response
 * parses the "data" array of the reply into MApartment objects as soon as it is constructed, so
 * list is filled by the time instanceResponse returns.
 */
package ru.brinetia.ktotam.controllers.api.building

import com.sup.dev.java.libs.api.ApiResult
import com.sup.dev.java.libs.http_api.HttpRequest
import com.sup.dev.java.libs.json.Json
import com.sup.dev.java.libs.json.JsonArray

import ru.brinetia.ktotam.controllers.api.ControllerApi
import ru.brinetia.ktotam.controllers.api._root.RKtoTamRequest
import ru.brinetia.ktotam.controllers.api._root.RKtoTamResponse
import ru.brinetia.ktotam.model.entities.MApartment

class RBuildingGetApartmentsList : RKtoTamRequest<RBuildingGetApartmentsList.Response>() {

    class Response(result:ApiResult): RKtoTamResponse(result) {

        var list: ArrayList<MApartment> = ArrayList()

        init {
            // Without a data array, the elvis fallback gives an empty array, the loop runs zero
            // times and list stays empty.
            val jsonArray = Json(result.text).getJsonArray("data") ?: JsonArray()

            for (i in 0 until jsonArray.size()) {
                list.add(MApartment.fromJson(jsonArray.getJson(i)))
            }
        }

    }

    override fun instanceHttpRequest(): HttpRequest {
        return HttpRequest().setUrl(ControllerApi.server + "/building/resident/get_apartment_list/").setGET()
    }

    override fun instanceResponse(result: ApiResult) = Response(result)

}
