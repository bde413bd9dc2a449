/*
 * Holds one door station's SIP account fields and stores them as JSON. asSipAccountEntity turns
 * them into an account with the transport from BewardSip. The doors are rebuilt from
 * ControllerSipSettings defaults with each instance and are not part of the JSON.
 */
package com.dev.support.settings

import com.dev.sip.entities.accounts.SipAccountEntity
import com.dev.support.BewardSip
import com.sup.dev.java.libs.json.Json
import com.sup.dev.java.libs.json.JsonParsable

/** The SIP account of one door station's calls, stored as JSON; the doors are the defaults. */
class SipSettings : JsonParsable {

    var login = ""
    var password = ""
    var address = ""
    var port = 5060
    var sipTag: String? = null
    /**
     * Not written by toJson or read by fromJson, so any change to doors lasts only as long as this
     * instance.
     */
    val doors = ControllerSipSettings.defaultDoors()

    /**
     * Reads BewardSip.transport at call time, so it uses the transport set by the latest init.
     */
    fun asSipAccountEntity() = SipAccountEntity(login, password, address, port, BewardSip.transport)

    override fun toJson(): Json = Json().put("login", login).put("password", password).put("address", address).put("port", port).put("sipTag", sipTag)

    /**
     * Missing keys fall back to empty strings, port 5060 and a null sipTag.
     */
    override fun fromJson(json: Json) {
        login = json.getString("login", "")
        password = json.getString("password", "")
        address = json.getString("address", "")
        port = json.getInt("port", 5060)
        sipTag = json.getStringNull("sipTag", null)
    }
}
