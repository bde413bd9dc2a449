/*
 * Holds a user's profile and group data parsed from Json. Every string field stays null unless its
 * key is present, so callers can tell an absent field from an empty one. fromJson copies each
 * known key, turns add_rfid_mobile into a boolean and marks every parsed user as owner. fullName
 * builds a display name from the three name parts.
 */
package ru.brinetia.ktotam.model.entities

import com.sup.dev.java.libs.json.Json

class MUser {

	var lastname: String? = null
	var firstname: String? = null
	var patronymic: String? = null
	var username: String? = null
	var password: String? = null
	var phone: String? = null
	var email: String? = null
	var language: String? = null
	var groupId: String? = null
	var groupName: String? = null
	var usersGroupsDescription: String? = null
	var active: String? = null
	var isOwner: Boolean = false

    var isCanAddRfid: Boolean = false

	var userId: String? = null

	/**
	 * Null parts count as empty and the ends are trimmed: lastname "Petrov", firstname "Ivan" and
	 * a null patronymic give "Petrov Ivan", and all three null give "".
	 */
	val fullName: String
		get() = ((lastname ?: "") + " " + (firstname ?: "") + if (patronymic.isNullOrEmpty()) "" else " $patronymic").trim()

	companion object {

		fun fromJson(json: Json): MUser {
			val user = MUser()

			if (json.containsKey("group_name"))
				user.groupName = json.getString("group_name", "")

			if (json.containsKey("phone"))
				user.phone = json.getString("phone", "")

			if (json.containsKey("lastname"))
				user.lastname = json.getString("lastname", "")

			if (json.containsKey("firstname"))
				user.firstname = json.getString("firstname", "")

			if (json.containsKey("password"))
				user.password = json.getString("password", "")

			if (json.containsKey("patronymic"))
				user.patronymic = json.getString("patronymic", "")

			if (json.containsKey("username"))
				user.username = json.getString("username", "")

			if (json.containsKey("users_groups_description"))
				user.usersGroupsDescription = json.getString("users_groups_description", "")

			if (json.containsKey("email"))
				user.email = json.getString("email", "")

			if (json.containsKey("group_id"))
				user.groupId = json.getString("group_id", "")

			if (json.containsKey("active"))
				user.active = json.getString("active", "")

			if (json.containsKey("user_id"))
				user.userId = json.getString("user_id", "")

			if (json.containsKey("language"))
				user.language = json.getString("language", "")

            // Only the value 1 sets the flag; 0, any other number or a missing key leaves it
            // false.
            if (json.containsKey("add_rfid_mobile"))
                user.isCanAddRfid = json.getInt("add_rfid_mobile", 0) == 1

			// This is set unconditionally, so every parsed user reports as owner whatever the Json
			// contains.
			user.isOwner = true

			return user
		}
	}
}
