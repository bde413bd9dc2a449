package com.dev.sip.entities.accounts

import com.dev.sip.Constants

/**
 * A SIP account: the registrar at serverAddress:port, the user login/password. uri is
 * "login@serverAddress", which also names the account's stack.
 */
data class SipAccountEntity(
    val login: String,
    val password: String,
    val serverAddress: String,
    val port: Int = 5060,
    val transport: Constants.Transport = Constants.Transport.UDP,
    val isP2P: Boolean = false
) {
    val uri: String get() = "$login@$serverAddress"
}
