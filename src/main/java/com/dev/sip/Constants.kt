/*
 * Holds the name sent as User-Agent and as the SDP session name, and the two transports.
 */
package com.dev.sip

object Constants {
    const val SIP_USER_AGENT = "KtoTam SIP"

    enum class Transport { UDP, TCP }
}
