/*
 * Defines an exception with a mutable integer reason code, which starts at DEF_CODE unless the
 * constructor is given one.
 */
package ru.brinetia.ktotam.model.exception

class NotAuthorizedAccessException : Exception {
    var closeSessionReason: Int = DEF_CODE

    constructor(){

    }

    constructor(closeSessionReason: Int){
        this.closeSessionReason = closeSessionReason
    }

    companion object {
        var CODE_LOGIN_ON_ANOTHER_DEVICE = 1
        var CODE_ACCOUNT_IS_REMOVED = 2

        /**
         * Copies the value 1 once, when the companion initialises, so later changes to
         * CODE_LOGIN_ON_ANOTHER_DEVICE do not change it.
         */
        var DEF_CODE = CODE_LOGIN_ON_ANOTHER_DEVICE
    }
}
