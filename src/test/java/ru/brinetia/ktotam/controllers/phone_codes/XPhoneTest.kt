/*
 * Checks XPhone, which formats what is typed into a number field, shows the country code in a
 * second view and reports the full number and its validity. setUp builds it over a fresh EditText,
 * an extra TextView the tests never read and a code TextView, with a callback that counts updates.
 * Each test changes the field with setText, and may first change the country with
 * resetCountryCode. It then reads the field's masked text, getPhone and isCorrect. The last test
 * calls ControllerPhoneCodes' lookups directly.
 */
package ru.brinetia.ktotam.controllers.phone_codes

import android.widget.EditText
import android.widget.TextView
import com.sup.dev.android.app.SupAndroid
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import ru.brinetia.ktotam.app.AppActivity

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class XPhoneTest {

    private lateinit var vField: EditText
    private lateinit var vCode: TextView
    private lateinit var xPhone: XPhone
    private var updates = 0

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        SupAndroid.init(app, "ru.brinetia.ktotam", AppActivity::class.java)
        vField = EditText(app)
        vCode = TextView(app)
        // The lambda counts calls, so the first test can check that typing triggers it.
        xPhone = XPhone(vField, TextView(app), vCode) { updates++ }
    }

    @Test
    fun russianNumberIsMaskedAndGetsItsCode() {
        // No country is chosen, yet +7 is used: ten digits become (916) 123-45-67 and getPhone
        // returns +79161234567.
        vField.setText("9161234567")
        assertEquals("(916) 123-45-67", vField.text.toString())
        assertEquals("+79161234567", xPhone.getPhone())
        assertTrue(xPhone.isCorrect())
        assertTrue(updates > 0)

        // With only six digits the number is incomplete, so isCorrect turns false.
        vField.setText("916123")
        assertFalse(xPhone.isCorrect())
    }

    @Test
    fun brazilAcceptsTenOrElevenDigits() {
        xPhone.resetCountryCode(ControllerPhoneCodes.brazil)
        // The code view shows +55 followed by trailing spaces.
        assertEquals("+55     ", vCode.text.toString())
        // Nine digits are refused, while ten and eleven are both accepted for this country.
        vField.setText("119123456")
        assertFalse(xPhone.isCorrect())
        vField.setText("1191234567")
        assertTrue(xPhone.isCorrect())
        vField.setText("11912345678")
        assertTrue(xPhone.isCorrect())
        assertEquals("+5511912345678", xPhone.getPhone())
    }

    @Test
    fun aSavedNumberIsKeptWhenTheCountryCodeChanges() {
        // sourcePhone is set before the country changes. resetCountryCode reapplies it, so
        // 012345678 under +7 becomes (01) 234-56-78 and +77012345678.
        xPhone.sourcePhone = "012345678"
        xPhone.resetCountryCode(ControllerPhoneCodes.kazakhstan)
        assertEquals("(01) 234-56-78", vField.text.toString())
        assertEquals("+77012345678", xPhone.getPhone())
        assertTrue(xPhone.isCorrect())
    }

    @Test
    fun countryCodeIsFoundAndStrippedFromStoredNumbers() {
        // Both numbers start with 7, yet 770… maps to kazakhstan and 7916… to russia, with or
        // without the plus. For +375 all three code digits are stripped.
        assertEquals(ControllerPhoneCodes.kazakhstan, ControllerPhoneCodes.getCountryCode("+77012345678"))
        assertEquals("012345678", ControllerPhoneCodes.clearCountryCode("+77012345678"))
        assertEquals(ControllerPhoneCodes.russia, ControllerPhoneCodes.getCountryCode("79161234567"))
        assertEquals("9161234567", ControllerPhoneCodes.clearCountryCode("79161234567"))
        assertEquals("291234567", ControllerPhoneCodes.clearCountryCode("+375291234567"))
    }
}
