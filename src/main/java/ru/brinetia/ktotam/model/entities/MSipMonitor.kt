/*
 * Holds a SIP monitor's MAC address and apartment id read from Json, plus an upper-case,
 * colon-separated form of the MAC for display.
 */
package ru.brinetia.ktotam.model.entities

import com.sup.dev.java.libs.json.Json

import java.util.Locale

class MSipMonitor {

    var mac = ""
    var apartmentId = ""

    /**
     * For example, "a1b2c3d4e5f6" becomes "A1:B2:C3:D4:E5:F6".
     */
    val displayMac: String
        get() = mac.chunked(2).joinToString(":").toUpperCase(Locale.ROOT)

    companion object {

        @JvmStatic
        fun fromJson(json: Json): MSipMonitor {
            val monitor = MSipMonitor()
            monitor.mac = json.getString("mac", "")
            monitor.apartmentId = json.getString("apartment_id", "")

            return monitor
        }

    }
}
