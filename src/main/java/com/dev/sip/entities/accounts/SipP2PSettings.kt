package com.dev.sip.entities.accounts

/**
 * A peer-to-peer account: calls straight to login@<local ip>:port, without a registrar.
 */
data class SipP2PSettings(val login: String, val port: Int)
