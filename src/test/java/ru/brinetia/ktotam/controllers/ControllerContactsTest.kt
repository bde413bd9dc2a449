/*
 * Runs ControllerContacts.getContacts against Book, a fake contacts provider, and checks the
 * single contact it returns. Book answers two kinds of query. A Phone.CONTENT_URI query returns
 * the numbers of one contact id, and any other query returns contact rows. The test expects the
 * numbers in +7 form without repeats, short numbers left out, and any contact whose number is
 * already taken by an earlier contact removed.
 */
package ru.brinetia.ktotam.controllers

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.Contacts
import com.sup.dev.android.app.SupAndroid
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import ru.brinetia.ktotam.app.AppActivity

/**
 * A plain Application is configured, so the app's own Application class is not started and
 * SupAndroid.init is called by hand in the test.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ControllerContactsTest {

    /** The phone's contact book: id to (alternative name, numbers). */
    class Book : ContentProvider() {
        /**
         * Contact 1 holds four spellings. The first two are the same number, the third is contact
         * 2's number in another format, and 112 has only three digits.
         */
        private val contacts = mapOf(
                "1" to ("Ivanov, Ivan" to listOf("8 (912) 345-67-89", "+7 912 345-67-89", "7-912-000-11-22", "112")),
                "2" to ("Petr" to listOf("89120001122")))

        /**
         * A Phone.CONTENT_URI query reads the contact id from args[0], and an unknown id throws
         * from the !!. Any other URI returns every contact when args is null, or only the row
         * whose id equals args[0].
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
            if (uri == Phone.CONTENT_URI) {
                val c = MatrixCursor(arrayOf(Phone.NUMBER))
                contacts[args!![0]]!!.second.forEach { c.addRow(arrayOf(it)) }
                return c
            }
            val c = MatrixCursor(arrayOf(Contacts._ID, Contacts.HAS_PHONE_NUMBER, Contacts.DISPLAY_NAME_ALTERNATIVE, Contacts.DISPLAY_NAME, Contacts.PHOTO_THUMBNAIL_URI))
            // HAS_PHONE_NUMBER is always "1", and both name columns carry the same "Surname, Name"
            // text, so the name asserted below is that text reordered.
            for ((id, contact) in contacts) if (args == null || args[0] == id) c.addRow(arrayOf(id, "1", contact.first, contact.first, null))
            return c
        }

        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun numbersAreNormalisedAndContactsSharingOneAreDropped() {
        SupAndroid.init(RuntimeEnvironment.getApplication(), "ru.brinetia.ktotam", AppActivity::class.java)
        // Registers Book under the contacts authority, so the app's queries on the Contacts and
        // Phone URIs reach it.
        Robolectric.setupContentProvider(Book::class.java, "com.android.contacts")

        val list = ControllerContacts.getContacts()

        // Trace: contact 1 gives +79123456789 twice, then +79120001122 and 112, and keeps the
        // first two distinct numbers. Contact 2's 89120001122 also becomes +79120001122, and the
        // test expects that contact to be gone.
        assertEquals(1, list.size)
        assertEquals("Ivan Ivanov", list[0].displayName)
        assertEquals(listOf("+79123456789", "+79120001122"), list[0].numbers)
    }
}
