/*
 * Base for typed responses; keeps the raw ApiResult they were built from.
 */
package ru.brinetia.ktotam.controllers.api._root

import com.sup.dev.java.libs.api.ApiResult

abstract class RKtoTamResponse(val result: ApiResult)
