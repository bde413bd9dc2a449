/*
 * Keeps the signed-in user's session. setSession caches the MUser in memory, writes its fields to
 * ToolsStorage and posts EventUserUpdated. The read properties go to storage, not to the cached
 * user. clearSession removes only the stored id, clears the SIP settings and posts the same event,
 * so the names, the RFID flag and the key values stay stored.
 */
package ru.brinetia.ktotam.controllers

import com.sup.dev.android.tools.ToolsStorage
import com.sup.dev.java.libs.eventBus.EventBus
import ru.brinetia.ktotam.controllers.call.ControllerCall
import ru.brinetia.ktotam.model.entities.MUser
import ru.brinetia.ktotam.model.events.EventUserUpdated

object ControllerUser {

    val USER_ID = "USER_ID"
    val USER_FIRSTNAME = "USER_FIRSTNAME"
    val USER_LASTNAME = "USER_LASTNAME"
    val USER_PATRONYMIC = "USER_PATRONYMIC"
    val USER_CAN_ADD_RFID = "USER_CAN_ADD_RFID"
    val RFID_KEY = "RFID_KEY"
    val RFID_KEY_CREATE_TIME = "RFID_KEY_CREATE_TIME"

    /**
     * Set only by setSession; clearSession leaves it unchanged.
     */
    var user: MUser? = null

    fun setSession(userEntity: MUser) {
        this.user = userEntity
        ToolsStorage.put(USER_ID, userEntity.userId)
        ToolsStorage.put(USER_FIRSTNAME, userEntity.firstname)
        ToolsStorage.put(USER_LASTNAME, userEntity.lastname)
        ToolsStorage.put(USER_PATRONYMIC, userEntity.patronymic)
        ToolsStorage.put(USER_CAN_ADD_RFID, userEntity.isCanAddRfid)
        EventBus.post(EventUserUpdated())
    }

    fun clearSession() {
        ToolsStorage.clear(USER_ID)
        ControllerCall.clearSipSettings()
        EventBus.post(EventUserUpdated())
    }

    /**
     * Returns null before any setSession and after clearSession.
     */
    val userId: String?
        get() = ToolsStorage.getString(USER_ID, null)

    val canAddRfid: Boolean
        get() = ToolsStorage.getBoolean(USER_CAN_ADD_RFID, false)

    /**
     * Lastname "Ivanov", firstname "Ivan" and an empty patronymic give "Ivanov Ivan". A null name
     * part is concatenated as the text "null".
     */
    val userFullName: String
        get() = userLastname + " " + userFirstname + (if (userPatronymic == null || userPatronymic!!.length == 0) "" else " " + userPatronymic!!)

    val userFirstname: String?
        get() = ToolsStorage.getString(USER_FIRSTNAME, null)

    val userLastname: String?
        get() = ToolsStorage.getString(USER_LASTNAME, null)

    val userPatronymic: String?
        get() = ToolsStorage.getString(USER_PATRONYMIC, null)

    var rfidKey: String?
        get() = ToolsStorage.getString(RFID_KEY, null)
        set(key) = ToolsStorage.put(RFID_KEY, key)

    /**
     * Returns 0 when no time has been stored.
     */
    var rfidKeyCreateTime: Long
        get() = ToolsStorage.getLong(RFID_KEY_CREATE_TIME, 0)
        set(time) = ToolsStorage.put(RFID_KEY_CREATE_TIME, time)
}
