// Stand-in for com.sup.dev's ToolsStorage: typed SharedPreferences access, JSON arrays and arrays of JsonParsable objects.
package com.sup.dev.android.tools

import android.content.Context
import android.content.SharedPreferences
import com.sup.dev.android.app.SupAndroid
import com.sup.dev.java.libs.json.JsonArray
import com.sup.dev.java.libs.json.JsonParsable
import kotlin.reflect.KClass

object ToolsStorage {

    private var prefsName = "ToolsStorage"

    private val prefs: SharedPreferences
        get() = SupAndroid.appContext!!.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

    fun init(prefsName: String) {
        this.prefsName = prefsName
    }

    private fun edit(block: (SharedPreferences.Editor) -> Unit) {
        val editor = prefs.edit()
        block(editor)
        editor.apply()
    }

    fun put(key: String, value: Long) = edit { it.putLong(key, value) }

    fun put(key: String, value: Boolean) = edit { it.putBoolean(key, value) }

    fun put(key: String, value: Int) = edit { it.putInt(key, value) }

    fun put(key: String, value: String?) = edit { it.putString(key, value) }

    fun put(key: String, value: JsonArray) = put(key, value.toString())

    fun put(key: String, value: Array<out JsonParsable>) = put(key, JsonArray().put(*value.map { it.toJson() }.toTypedArray()))

    fun getLong(key: String, def: Long) = prefs.getLong(key, def)

    fun getBoolean(key: String, def: Boolean) = prefs.getBoolean(key, def)

    fun getInt(key: String, def: Int) = prefs.getInt(key, def)

    fun getString(key: String, def: String?): String? = prefs.getString(key, def)

    fun getJsonArray(key: String): JsonArray? = getString(key, null)?.let { JsonArray(it) }

    /** Each stored element is read into a new no-arg instance of cls. */
    fun <T : JsonParsable> getJsonParsables(key: String, cls: KClass<T>): Array<T>? {
        val array = getJsonArray(key) ?: return null
        @Suppress("UNCHECKED_CAST")
        val result = java.lang.reflect.Array.newInstance(cls.java, array.size()) as Array<T>
        for (i in result.indices) result[i] = cls.java.getDeclaredConstructor().newInstance().also { it.fromJson(array.getJson(i)) }
        return result
    }

    fun clear(key: String) = edit { it.remove(key) }
}
