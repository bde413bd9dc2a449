// Stand-in for com.sup.dev's ToolsHttpCookieAndroid: a cookie store kept in SharedPreferences, installed as the default CookieHandler.
package com.sup.dev.android.libs.http

import android.content.Context
import com.sup.dev.android.app.SupAndroid
import org.json.JSONArray
import org.json.JSONObject
import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy
import java.net.CookieStore
import java.net.HttpCookie
import java.net.URI

object ToolsHttpCookieAndroid {

    /** Usable before init(), as the cookie migration fills it first. */
    val store: CookieStore by lazy { PersistentCookieStore() }

    fun init() {
        CookieHandler.setDefault(CookieManager(store, CookiePolicy.ACCEPT_ALL))
    }

    fun clear() {
        store.removeAll()
    }

    private class PersistentCookieStore : CookieStore {

        private val prefs = SupAndroid.appContext!!.getSharedPreferences("ToolsHttpCookieAndroid", Context.MODE_PRIVATE)
        private val memory = CookieManager().cookieStore
        private val uris = HashMap<HttpCookie, URI?>()

        init {
            val array = JSONArray(prefs.getString("cookies", "[]")!!)
            for (i in 0 until array.length()) {
                val j = array.getJSONObject(i)
                val c = HttpCookie(j.getString("name"), j.getString("value"))
                c.domain = j.optString("domain").ifEmpty { null }
                c.path = j.optString("path").ifEmpty { null }
                c.maxAge = j.getLong("maxAge")
                c.version = j.getInt("version")
                c.secure = j.getBoolean("secure")
                c.isHttpOnly = j.getBoolean("httpOnly")
                val uri = j.optString("uri").ifEmpty { null }?.let { URI(it) }
                memory.add(uri, c)
                uris[c] = uri
            }
        }

        @Synchronized
        private fun save() {
            val array = JSONArray()
            for (c in memory.cookies) array.put(JSONObject().put("uri", uris[c]?.toString() ?: "").put("name", c.name).put("value", c.value)
                    .put("domain", c.domain ?: "").put("path", c.path ?: "").put("maxAge", c.maxAge).put("version", c.version)
                    .put("secure", c.secure).put("httpOnly", c.isHttpOnly))
            prefs.edit().putString("cookies", array.toString()).apply()
        }

        @Synchronized
        override fun add(uri: URI?, cookie: HttpCookie) {
            // As on a phone, a cookie added without a path goes with every path of its host.
            if (cookie.path == null) cookie.path = "/"
            memory.add(uri, cookie)
            uris[cookie] = uri
            save()
        }

        override fun get(uri: URI): List<HttpCookie> = memory.get(uri)

        override fun getCookies(): List<HttpCookie> = memory.cookies

        override fun getURIs(): List<URI> = memory.urIs

        @Synchronized
        override fun remove(uri: URI?, cookie: HttpCookie) = memory.remove(uri, cookie).also { save() }

        @Synchronized
        override fun removeAll() = memory.removeAll().also { uris.clear(); save() }
    }
}
