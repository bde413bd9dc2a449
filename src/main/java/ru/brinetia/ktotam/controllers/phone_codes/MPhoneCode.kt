/*
 * Country dial code entry, with display name, input mask, and allowed digit counts.
 */
package ru.brinetia.ktotam.controllers.phone_codes

class MPhoneCode(
    val name: String,
    val code: String,
    val mask: String,
    val phoneSizeMin: Int,
    val phoneSizeMax: Int = phoneSizeMin,
    val isConfirmAllowed: Boolean = true
)
