/*
 * Builds a serializable apartment record from a Json object, reading each field by its key and
 * using an empty string when that key is absent.
 */
package ru.brinetia.ktotam.model.entities

import com.sup.dev.java.libs.json.Json

import java.io.Serializable

class MApartment : Serializable {

    var id = ""
    var owner = ""
    var streetName = ""
    var buildingNumber = ""
    var apartmentNumber = ""

    companion object {

        fun fromJson(json: Json): MApartment {
            val apartment = MApartment()

            apartment.id = json.getString("apartment_id", "")
            // owner holds the raw is_admin string, not a boolean; a missing key gives "0" rather
            // than an empty string.
            apartment.owner = json.getString("is_admin", "0")
            apartment.streetName = json.getString("street_name", "")
            apartment.buildingNumber = json.getString("building_number", "")
            apartment.apartmentNumber = json.getString("apartment_number", "")

            return apartment
        }

    }
}
