/*
 * Builds a tenant record from a Json object, copying the user id, last name, first name and
 * patronymic by key, with an empty-string fallback for each.
 */
package ru.brinetia.ktotam.model.entities

import com.sup.dev.java.libs.json.Json

class MTenant {

	var phone = ""
	var userId = ""
	var lastname = ""
	var firstname = ""
	var patronymic = ""

	companion object {

		@JvmStatic
		fun fromJson(json: Json): MTenant {
			val tenant = MTenant()
			tenant.userId = json.getString("user_id", "")
			tenant.lastname = json.getString("lastname", "")
			tenant.firstname = json.getString("firstname", "")
			tenant.patronymic = json.getString("patronymic", "")

			return tenant
		}

	}
}
