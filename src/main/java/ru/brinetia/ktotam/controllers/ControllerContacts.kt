/*
 * Reads the phone's contacts through the ContentResolver and turns each contact that has a phone
 * number into an MContact with a split name, normalized numbers and a thumbnail URI. The callback
 * overload of getContacts runs the no-argument one on a background thread and hands the list or
 * the exception to the main thread. For each contact row it calls getPhones and getThumbnail with
 * the contact id and uses containsNumber to skip contacts sharing a number with one already kept.
 * An empty final list is thrown as an exception, so the callback caller gets onError.
 */
package ru.brinetia.ktotam.controllers

import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.provider.ContactsContract

import com.sup.dev.android.app.SupAndroid
import com.sup.dev.java.tools.ToolsCollections
import com.sup.dev.java.tools.ToolsThreads

import ru.brinetia.ktotam.model.entities.MContact

object ControllerContacts {

    /**
     * Resolved once when the object is first used; the !! means touching this object before
     * SupAndroid.appContext is set throws NullPointerException.
     */
    private val contentResolver: ContentResolver = SupAndroid.appContext!!.contentResolver

    fun getContacts(onComplete: (contactList: ArrayList<MContact>) -> Unit, onError: (Exception) -> Unit) {
        ToolsThreads.thread {
            try {
                // Calls the no-argument overload, so a "Contacts no found" exception also ends up
                // in onError.
                val result = ControllerContacts.getContacts()
                ToolsThreads.main { onComplete.invoke(result) }
            } catch (e: Exception) {
                ToolsThreads.main { onError.invoke(e) }
            }
        }
    }

    fun getContacts(): ArrayList<MContact> {
        val contactList = ArrayList<MContact>()
        val cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null)
        // A null or empty cursor skips the loop, and the cursor is closed only inside this branch.
        if (cursor != null && cursor.count > 0) {
            while (cursor.moveToNext()) {
                val id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID))
                val hasPhoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))

                // HAS_PHONE_NUMBER is read as a string and parsed; rows with 0 are skipped
                // entirely.
                if (Integer.parseInt(hasPhoneNumber) > 0) {
                    val contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME_ALTERNATIVE))
                    // DISPLAY_NAME_ALTERNATIVE is split on ", ". For example, "Last, First" gives
                    // lastName "Last" and firstName "First". A contact without one falls to
                    // DISPLAY_NAME below.
                    val nameArr = (contactName ?: "").split(", ").toTypedArray()
                    val contact = MContact()

                    // Any other split count, such as 3 for "A, B, C" or 1 for a plain name, takes
                    // DISPLAY_NAME as firstName and leaves lastName unset.
                    if (nameArr.size == 2) {
                        contact.firstName = nameArr[1]
                        contact.lastName = nameArr[0]
                    } else {
                        val cont = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME))
                        contact.firstName = cont
                    }

                    contact.numbers = getPhones(id)
                    // A contact without a thumbnail gets an empty string, not null.
                    contact.photoUri = getThumbnail(id) ?: ""

                    // Cursor order decides the winner: the first contact holding a shared number
                    // is kept and later ones are dropped.
                    if (!containsNumber(contactList, contact)) contactList.add(contact)
                }
            }
            cursor.close()
        }
        ToolsCollections.sort(contactList) { c1, c2 -> c1.displayName.compareTo(c2.displayName) }
        if (contactList.size > 0) {
            return contactList
        } else throw Exception("Contacts no found")
    }

    private fun containsNumber(contactList: ArrayList<MContact>?, otherContact: MContact): Boolean {
        if (contactList == null || contactList.size == 0) return false
        for (c in contactList) {
            // Contacts whose numbers all failed normalization have empty lists, so they never
            // count as duplicates and are always kept.
            if (c.numbers.isEmpty() || otherContact.numbers.isEmpty()) continue
            for (number in otherContact.numbers) {
                if (c.numbers.contains(number)) {
                    return true
                }
            }
        }
        return false
    }

    private fun getPhones(id: String): ArrayList<String> {
        val cursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", arrayOf(id), null)
        val phones = ArrayList<String>()
        if (cursor != null && cursor.count > 0) {
            while (cursor.moveToNext()) {
                val phone = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                if (phone != null) {
                    // Example: "8 (912) 345-67-89" becomes "89123456789", then "+79123456789" (12
                    // characters) and is kept; after the "8" branch the value starts with "+", so
                    // the "7" branch does not fire again.
                    var phoneClean = phone.replace("\\D".toRegex(), "")
                    if (phoneClean.startsWith("8")) phoneClean = "+7" + phoneClean.substring(1)
                    if (phoneClean.startsWith("7")) phoneClean = "+7" + phoneClean.substring(1)
                    // Any other length is dropped, as is a repeat of a number already found for
                    // this contact.
                    if (phoneClean.length == 12 && !phones.contains(phoneClean)) {
                        val clearedEmptuPhone: String = phoneClean.trim { it <= ' ' }
                        if (clearedEmptuPhone.isNotEmpty()) phones.add(phoneClean)
                    }
                }
            }

            cursor.close()
        }
        return phones
    }

    private fun getThumbnail(id: String): String? {
        // Queries the contact row by id; if several rows came back, the last row's value would
        // win.
        val cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, ContactsContract.Contacts._ID + " = ?", arrayOf(id), null)
        var url: String? = null
        if (cursor != null && cursor.count > 0) {
            while (cursor.moveToNext()) {
                url = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI))
            }
            cursor.close()
        }
        return url
    }

}
