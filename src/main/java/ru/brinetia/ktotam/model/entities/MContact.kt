/*
 * Holds a contact's names, photo URI and phone numbers; displayName adds the last name only when
 * it is non-empty.
 */
package ru.brinetia.ktotam.model.entities

import java.util.ArrayList

class MContact {

    var firstName = ""
    var lastName = ""
    var photoUri = ""
    var numbers = ArrayList<String>()

    val displayName get() = if (lastName.isEmpty()) firstName else "$firstName $lastName"

}
