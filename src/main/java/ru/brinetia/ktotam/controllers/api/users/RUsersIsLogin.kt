/*
 * Asks the server whether the current session is logged in, using a bodiless POST, and reads the
 * answer and the profile from the data object.
 */
package ru.brinetia.ktotam.controllers.api.users

import com.sup.dev.java.libs.api.ApiResult
import com.sup.dev.java.libs.http_api.HttpRequest
import com.sup.dev.java.libs.json.Json

import ru.brinetia.ktotam.controllers.api.ControllerApi
import ru.brinetia.ktotam.controllers.api._root.RKtoTamRequest
import ru.brinetia.ktotam.controllers.api._root.RKtoTamResponse
import ru.brinetia.ktotam.model.entities.MUser

class RUsersIsLogin() : RKtoTamRequest<RUsersIsLogin.Response>() {
    override fun instanceHttpRequest(): HttpRequest {
        return HttpRequest().setUrl(ControllerApi.server + "/users/resident/is_login/")
                .setPOST()

    }

    override fun instanceResponse(result: ApiResult): Response {
        return Response(result)
    }

    class Response(result: ApiResult) : RKtoTamResponse(result) {
        /**
         * Property initializers run in declaration order: json first, then isLogin, then user.
         * This is why user can depend on isLogin.
         */
        val json: Json = Json(result.text).getJson("data") ?: Json()
        val isLogin: Boolean = json.getBoolean("is_login", false)
        /**
         * user is null whenever is_login is false or missing. When it is true but profile is
         * absent, an empty Json is parsed instead.
         */
        val user: MUser? = if(isLogin) MUser.fromJson(json.getJson("profile") ?: Json()) else null
    }
}
