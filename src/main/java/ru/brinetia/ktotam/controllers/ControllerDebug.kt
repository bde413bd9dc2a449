/*
 * Holds a SIP debug flag set to false and builds a SipSettings with a fixed login, password,
 * server address and port 5060.
 */
package ru.brinetia.ktotam.controllers

import com.dev.support.settings.SipSettings

object ControllerDebug {

    val SIP_DEBUG_ENABLED = false

    fun getDebugSipSettings(): SipSettings {
        // Тестовые данные для SIP подключения
        val ss = SipSettings()
        ss.login = "SIP_LOGIN_PLACEHOLDER"
        ss.password = "SIP_PASSWORD_PLACEHOLDER"
        ss.address = "sip.antisip.com"
        ss.port = 5060
        return ss
    }

}
