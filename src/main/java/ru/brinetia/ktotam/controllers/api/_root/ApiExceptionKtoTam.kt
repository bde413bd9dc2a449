/*
 * Carries a server error code and its data, which defaults to empty.
 */
package ru.brinetia.ktotam.controllers.api._root

import com.sup.dev.java.libs.json.Json

class ApiExceptionKtoTam @JvmOverloads constructor(val errorcode: String, val errordata: Json = Json()) : Exception("API errorcode [$errorcode]")
