// Stand-in for com.sup.dev's HttpApiRequest: an ApiRequest whose work is one HttpRequest.
package com.sup.dev.java.libs.http_api

import com.sup.dev.java.libs.api.ApiRequest
import com.sup.dev.java.libs.api.ApiResult

abstract class HttpApiRequest : ApiRequest() {

    abstract fun instanceHttpRequest(): HttpRequest

    open fun onHttpRequestReady(httpRequest: HttpRequest) {}

    override fun instanceResult(): ApiResult {
        val request = instanceHttpRequest()
        onHttpRequestReady(request)
        return ApiResult(request.make())
    }
}

class ExceptionHttpNotOk(val code: Int) : Exception("HTTP response code $code")
