/*
 * Holds app-wide settings in one object: server addresses, push service codes, icon resources and
 * server reply strings. SERVER and PUSH_SERVER are the only vars; PUSH_SERVER picks the release or
 * staging push server once, when the object is first loaded.
 */
package ru.brinetia.ktotam.app

import ru.brinetia.ktotam.R

object Constants {

    val REQUEST_TIMEOUT = 3000

    const val SERVER_BRINETIA_TEST = "http://staging.example"
    const val SERVER_BRINETIA = "http://intercom.example"
    const val SERVER_RT = "https://region-one.example"
    const val SERVER_RT_SIBERIA = "https://region-two.example"



    /**
     * These numeric codes tell FCM and JPush apart as push services.
     */
    const val PUSH_SERVICE_CODE_FCM = 3
    const val PUSH_SERVICE_CODE_JPUSH = 5

    const val SERVER_PUSH_TEST: String = "https://notify-staging.example"
    const val SERVER_PUSH: String = "https://notify.example"



    /**
     * Holds five drawable ids, indexed from 0 to 4.
     */
    val OPEN_ICONS = intArrayOf(R.drawable.ic_open_0, R.drawable.ic_open_1, R.drawable.ic_open_2,
                                 R.drawable.ic_open_3, R.drawable.ic_open_4)





    /**
     * Starts empty. It is a var, so other code must assign it before it holds a usable address.
     */
    var SERVER = ""

    /**
     * App.isRelease() is read only once, at object initialization. Later changes to the build mode
     * do not switch this value.
     */
    var PUSH_SERVER: String = if(App.isRelease()) SERVER_PUSH else SERVER_PUSH_TEST

    /**
     * Each of these strings is the same as its own constant name.
     */
    const val ThereAreActivitySessionsForThisUser  = "ThereAreActivitySessionsForThisUser"
    const val UserForThisPhoneNotFound             = "UserForThisPhoneNotFound"
    const val ResidentHasRegisteredKeys            = "ResidentHasRegisteredKeys"
    const val ResidentTheTenantApartment           = "ResidentTheTenantApartment"
    const val AppartmentBindResident               = "AppartmentBindResident"

}
