// Stand-in for com.sup.dev's HttpRequest: a fluent HTTP call over HttpURLConnection (cookies via the default CookieHandler).
package com.sup.dev.java.libs.http_api

import com.sup.dev.java.libs.json.Json
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class HttpRequest {

    private var requestUrl = ""
    private var requestMethod = "GET"
    private var body: Json? = null
    private val params = ArrayList<Pair<String, String>>()
    private var readTimeoutMs = 30000
    private var connectionTimeoutMs = 30000
    private var userAgent: String? = null

    fun setUrl(url: String): HttpRequest { requestUrl = url; return this }

    fun setGET(): HttpRequest { requestMethod = "GET"; return this }

    fun setPOST(): HttpRequest { requestMethod = "POST"; return this }

    fun setPUT(): HttpRequest { requestMethod = "PUT"; return this }

    fun setJson(json: Json): HttpRequest { body = json; return this }

    fun param(key: String, value: String): HttpRequest { params.add(key to value); return this }

    fun setReadTimeout(ms: Int): HttpRequest { readTimeoutMs = ms; return this }

    fun setConnectionTimeout(ms: Int): HttpRequest { connectionTimeoutMs = ms; return this }

    fun setUserAgent(ua: String): HttpRequest { userAgent = ua; return this }

    /** Sends the request and returns the response body; a status outside 2xx throws ExceptionHttpNotOk. */
    fun make(): String {
        var url = requestUrl
        if (params.isNotEmpty()) url += (if (url.contains('?')) "&" else "?") +
                params.joinToString("&") { URLEncoder.encode(it.first, "UTF-8") + "=" + URLEncoder.encode(it.second, "UTF-8") }
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = requestMethod
            connection.connectTimeout = connectionTimeoutMs
            connection.readTimeout = readTimeoutMs
            userAgent?.let { connection.setRequestProperty("User-Agent", it) }
            body?.let { json ->
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(json.toString().toByteArray(Charsets.UTF_8)) }
            }
            val code = connection.responseCode
            if (code !in 200..299) throw ExceptionHttpNotOk(code)
            return connection.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
        } finally {
            connection.disconnect()
        }
    }
}
