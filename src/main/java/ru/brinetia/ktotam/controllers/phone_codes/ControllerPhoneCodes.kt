/*
 * Keeps the supported country dial codes, shows them in a bottom-sheet menu, and matches a raw
 * phone string to its country. clearCountryCode and getCountryCode apply the same ordered prefix
 * tests to the digits with every '+' removed, telling Russia "7" from Kazakhstan "77" by the
 * second digit. An unmatched number stays unchanged in clearCountryCode and maps to Russia in
 * getCountryCode.
 */
package ru.brinetia.ktotam.controllers.phone_codes

import com.sup.dev.android.tools.ToolsResources.s
import com.sup.dev.android.views.splash.SplashMenu

import ru.brinetia.ktotam.R

object ControllerPhoneCodes {

    /**
     * Not in codesList, so the dialog never offers it.
     */
    val none = MPhoneCode("NONE (+N)", "+N", "[ ]", 1)
    val russia = MPhoneCode(s(R.string.country_russia) + " (+7)", "+7", "([000]) [000]-[00]-[00]", 10)
    val kazakhstan = MPhoneCode(s(R.string.country_kazakhstan) + " (+77)", "+77", "([00]) [000]-[00]-[00]", 9, 9, false)
    val belarus = MPhoneCode(s(R.string.country_belarus) + " (+375)", "+375", "[00] [000]-[00]-[00]", 9)
    val ukraine = MPhoneCode(s(R.string.country_ukraine) + " (+380)", "+380", "([00]) [000]-[00]-[00]", 9)
    val brazil = MPhoneCode(s(R.string.country_brazil) + " (+55)", "+55", "[00] [00000]-[0009]", 10, 11, false)

    /**
     * Array order sets the order of items in the country menu.
     */
    val codesList = arrayOf(
        russia,
        kazakhstan,
        belarus,
        ukraine,
        brazil,
    )

    fun showCountryCodeDialog(onSelect: (MPhoneCode) -> Unit){
        SplashMenu().apply {
            for (code in codesList) add(code.name) { onSelect(code) }
        }.asSheetShow()
    }

    /**
     * Input needs at least two digits, and three unless the Russia or Kazakhstan test matches;
     * shorter input throws.
     */
    fun clearCountryCode(phone: String): String {
        val hasPlus = phone.startsWith("+")

        val num = phone.filter { it != '+' }

        // A "7" followed by another "7" is Kazakhstan, any other "7..." is Russia
        if (num.substring(0, 1) == russia.code.filter { it != '+' } && num[1] != '7') return phone.substring(if (hasPlus) 2 else 1)
        // "77011234567" has no plus, so two characters are cut, giving "011234567".
        if (num.substring(0, 2) == kazakhstan.code.filter { it != '+' } && num[1] == '7') return phone.substring(if (hasPlus) 3 else 2)
        if (num.substring(0, 3) == belarus.code.filter { it != '+' }) return phone.substring(if (hasPlus) 4 else 3)
        if (num.substring(0, 3) == ukraine.code.filter { it != '+' }) return phone.substring(if (hasPlus) 4 else 3)
        // Brazil is tested last, after the three-digit codes have been ruled out.
        if (num.substring(0, 2) == brazil.code.filter { it != '+' }) return phone.substring(if (hasPlus) 3 else 2)

        return phone
    }

    fun getCountryCode(phone: String): MPhoneCode{

        val num = phone.filter { it != '+' }

        // A "7" followed by another "7" is Kazakhstan, any other "7..." is Russia
        if (num.substring(0, 1) == russia.code.filter { it != '+' } && num[1] != '7') return russia
        // Example: "+375291234567" fails the two "7" tests and returns belarus on the next one.
        if (num.substring(0, 2) == kazakhstan.code.filter { it != '+' } && num[1] == '7') return kazakhstan
        if (num.substring(0, 3) == belarus.code.filter { it != '+' }) return belarus
        if (num.substring(0, 3) == ukraine.code.filter { it != '+' }) return ukraine
        if (num.substring(0, 2) == brazil.code.filter { it != '+' }) return brazil

        // Any other prefix falls back to Russia.
        return russia
    }

}
