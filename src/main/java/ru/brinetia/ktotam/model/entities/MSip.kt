/*
 * Parses SIP connection settings from Json, assigning only the fields whose keys are present and
 * leaving the others empty or at port 0.
 */
package ru.brinetia.ktotam.model.entities

import com.sup.dev.java.libs.json.Json

class MSip {

    var host = ""
    var port = 0
    var username = ""
    var password = ""

    companion object {

        fun fromJson(json: Json): MSip {
            val sip = MSip()

            if (json.containsKey("sip_host"))
                sip.host = json.getString("sip_host", "")

            if (json.containsKey("sip_port"))
                // The port arrives as a string, so a present but empty or non-numeric value makes
                // toInt throw NumberFormatException.
                sip.port = json.getString("sip_port", "").toInt()

            if (json.containsKey("sip_username"))
                sip.username = json.getString("sip_username", "")

            if (json.containsKey("sip_password"))
                sip.password = json.getString("sip_password", "")

            return sip
        }

    }
}
