/*
 * Base for the app's HTTP API requests. It stamps a User-Agent on each request, then classifies
 * the JSON envelope of every raw response: it either passes the response on or throws a typed
 * exception. A passed-on response goes to onResponse, which builds the subclass's K through
 * instanceResponse and hands it to the registered listeners. A thrown exception goes to onError,
 * where an authorization failure logs the user out and notifies the onNotAuthorizedError
 * listeners.
 */
package ru.brinetia.ktotam.controllers.api._root

import android.content.pm.PackageManager
import android.os.Build

import com.sup.dev.android.app.SupAndroid
import com.sup.dev.android.tools.ToolsToast
import com.sup.dev.java.classes.callbacks.CallbacksList1
import com.sup.dev.java.libs.api.ApiRequest
import com.sup.dev.java.libs.api.ApiResult
import com.sup.dev.java.libs.http_api.ExceptionHttpNotOk
import com.sup.dev.java.libs.http_api.HttpApiRequest
import com.sup.dev.java.libs.http_api.HttpRequest
import com.sup.dev.java.libs.json.Json
import com.sup.dev.java.tools.ToolsThreads

import ru.brinetia.ktotam.R
import ru.brinetia.ktotam.model.exception.IncorrectSipAddressException
import ru.brinetia.ktotam.model.exception.NotAuthorizedAccessException
import ru.brinetia.ktotam.screens.auth.ScreenLogout

abstract class RKtoTamRequest<K : RKtoTamResponse> : HttpApiRequest() {

    companion object {
        val userAgentString: String

        /**
         * Runs once, on first use of the companion. SupAndroid.appContext must already be set,
         * because the !! throws otherwise. If the package lookup fails, the plain fallback string
         * is kept; if it succeeds, the form is "Native KtoTam/<versionName> (Android <release>;
         * <model>)".
         */
        init {
            var s = "Native KtoTam Android"
            try {
                val pInfo = SupAndroid.appContext!!.packageManager.getPackageInfo(SupAndroid.appContext!!.packageName, 0)
                s = "Native KtoTam/" + pInfo.versionName + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")"
            } catch (e: PackageManager.NameNotFoundException) {
            }
            userAgentString = s
        }
    }

    internal var onResponse = CallbacksList1<K>()
    internal var onNotAuthorizedError = CallbacksList1<Exception>()
    /**
     * True by default, so authorization failures skip super.onError and reach only the
     * onNotAuthorizedError listeners.
     */
    var ignoreNowAuthorizedAccessExceptionCallback = true

    abstract fun instanceResponse(result: ApiResult): K

    /**
     * A failure in instanceResponse or in a listener is routed to onError. super.onResponse still
     * runs after it in both cases.
     */
    override fun onResponse(r: ApiResult) {
        try {
            onResponse.invoke(instanceResponse(r))
        } catch (e: Exception) {
            onError(e)
        }

        super.onResponse(r)
    }

    /**
     * Listeners accumulate; returning this allows chained setup.
     */
    fun onResponse(onResponse: (K) -> Unit): ApiRequest {
        this.onResponse.add(onResponse)
        return this
    }

    override fun onHttpRequestReady(httpRequest: HttpRequest) {
        httpRequest.setUserAgent(userAgentString)
        super.onHttpRequestReady(httpRequest)
    }

    // "success": 1 - ok (unless a session close reason is given), 0 - API error, 2 - not authorized
    override fun onRawResponse(result: ApiResult) {
        val json = Json(result.text)
        val status = json.getInt("success", 0)
        var close_session_reason: Int? = null
        try {
            val data: Json? = json.getJson("data")
            // Stays null when "data" is missing or the reason is empty or non-numeric, because
            // "".toInt() throws and the catch swallows it; "3" becomes 3.
            close_session_reason = data?.getString("close_session_reason", "")?.toInt()
        } catch (ex: Exception) {
        }
        // A success status that still carries a close reason means the server ended the session,
        // so it is treated as an auth failure.
        if (status == 1 && close_session_reason == null) {
            super.onRawResponse(result)
        } else if (status == 1 && close_session_reason != null) {
            throw NotAuthorizedAccessException(close_session_reason)
        } else if (status == 0) {
            // A missing "success" key also lands here, because it defaults to 0. Here the reason
            // defaults to DEF_CODE instead of null.
            val data = json.getJson("errordata", Json()) ?: Json()
            val errorCode = json.getString("errorcode", "")
            var close_session_reason = NotAuthorizedAccessException.DEF_CODE
            try {
                close_session_reason = data.getString("close_session_reason", "").toInt()
            } catch (ex: Exception) {
            }

            // Every other code keeps its errordata, which ControllerApi reads when building
            // messages.
            if (errorCode == "Unauthorized") throw NotAuthorizedAccessException(close_session_reason) else if (errorCode == "IncorrectSipAddress") throw IncorrectSipAddressException() else throw ApiExceptionKtoTam(errorCode, data)
        } else if(status == 2){
            throw NotAuthorizedAccessException();
        } else {
            // Statuses other than 0, 1 and 2 keep the raw body text in the message.
            throw Exception("Incorrect Response [${result.text}]")
        }
    }

    /**
     * For a session end, logout always happens. The toast is posted 200 ms later on the main
     * thread, and is skipped when the account logged in on another device. The removed-account
     * reason gets its own text.
     */
    override fun onError(ex: Exception) {
        if (ex is NotAuthorizedAccessException) {
            val close_session_reason = ex.closeSessionReason
            val loggedInOtherDevice = close_session_reason == NotAuthorizedAccessException.CODE_LOGIN_ON_ANOTHER_DEVICE
            ScreenLogout.makeLogout(loggedInOtherDevice)

            if (!loggedInOtherDevice) ToolsThreads.main(200) { ToolsToast.show(if (close_session_reason == NotAuthorizedAccessException.CODE_ACCOUNT_IS_REMOVED) R.string.app_error_session_removed else R.string.app_error_session_end) }

            onNotAuthorizedError.invoke(ex)
            if (!ignoreNowAuthorizedAccessExceptionCallback) super.onError(ex)
        } else if (ex is ExceptionHttpNotOk && ex.code == 401) {
            ScreenLogout.makeLogout(showSessionDialog = false)
            onNotAuthorizedError.invoke(ex)
            if (!ignoreNowAuthorizedAccessExceptionCallback) super.onError(ex)
        } else {
            super.onError(ex)
        }
    }

    fun onNotAuthorizedError(onNotAuthorizedError: (Exception) -> Unit): RKtoTamRequest<K> {
        this.onNotAuthorizedError.add(onNotAuthorizedError)
        return this
    }

    fun setIgnoreNowAuthorizedAccessExceptionCallback(b: Boolean): RKtoTamRequest<K> {
        this.ignoreNowAuthorizedAccessExceptionCallback = b
        return this
    }

}
