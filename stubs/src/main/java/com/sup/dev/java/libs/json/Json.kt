// Stand-in for com.sup.dev's Json/JsonArray/JsonParsable: lenient wrappers over org.json.
package com.sup.dev.java.libs.json

import org.json.JSONArray
import org.json.JSONObject

/** An object that ToolsStorage can store in arrays: written with toJson, read back into a no-arg instance with fromJson. */
interface JsonParsable {
    fun toJson(): Json
    fun fromJson(json: Json)
}

class Json internal constructor(internal val obj: JSONObject) {

    constructor() : this(JSONObject())
    constructor(text: String) : this(JSONObject(text))

    fun put(key: String, value: Any?): Json {
        obj.put(key, wrap(value))
        return this
    }

    private fun value(key: String): Any? = obj.opt(key)?.takeIf { it != JSONObject.NULL }

    fun containsKey(key: String) = obj.has(key)

    fun getString(key: String, def: String): String = value(key)?.toString() ?: def

    fun getString(key: String): String = getString(key, "")

    fun getStringNull(key: String, def: String?): String? = value(key)?.toString() ?: def

    fun getInt(key: String, def: Int): Int = when (val v = value(key)) {
        is Number -> v.toInt()
        is Boolean -> if (v) 1 else 0
        is String -> v.trim().toIntOrNull() ?: def
        else -> def
    }

    fun getInt(key: String): Int = getInt(key, 0)

    fun getBoolean(key: String, def: Boolean): Boolean = when (val v = value(key)) {
        is Boolean -> v
        is Number -> v.toInt() != 0
        is String -> when (v.trim().lowercase()) { "true", "1" -> true; "false", "0" -> false; else -> def }
        else -> def
    }

    fun getJson(key: String): Json? = (value(key) as? JSONObject)?.let { Json(it) }

    fun getJson(key: String, def: Json): Json = getJson(key) ?: def

    fun getJsonArray(key: String): JsonArray? = (value(key) as? JSONArray)?.let { JsonArray(it) }

    override fun toString(): String = obj.toString()

    internal companion object {
        fun wrap(v: Any?): Any = when (v) {
            null -> JSONObject.NULL
            is Json -> v.obj
            is JsonArray -> v.arr
            else -> v
        }
    }
}

class JsonArray internal constructor(internal val arr: JSONArray) {

    constructor() : this(JSONArray())
    constructor(text: String) : this(if (text.isBlank()) JSONArray() else JSONArray(text))

    fun put(vararg values: Any?): JsonArray {
        for (v in values) arr.put(Json.wrap(v))
        return this
    }

    fun size() = arr.length()

    private fun value(index: Int): Any? = arr.opt(index)?.takeIf { it != JSONObject.NULL }

    fun getJson(index: Int): Json = Json(value(index) as? JSONObject ?: JSONObject())

    fun getString(index: Int): String = value(index)?.toString() ?: ""

    fun getStrings(): Array<String?> = Array(size()) { value(it)?.toString() }

    val jsons: Array<Json?>
        get() = Array(size()) { (value(it) as? JSONObject)?.let { o -> Json(o) } }

    override fun toString(): String = arr.toString()
}
