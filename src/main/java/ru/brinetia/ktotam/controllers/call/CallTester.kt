/*
 * Test helper that, outside release builds, sets SIP settings and sends a fake incoming push.
 */
package ru.brinetia.ktotam.controllers.call

import com.sup.dev.java.libs.json.JsonArray

import ru.brinetia.ktotam.app.App
import ru.brinetia.ktotam.app.Constants
import ru.brinetia.ktotam.controllers.push.ControllerPush
import ru.brinetia.ktotam.controllers.push.ControllerPushGoogle
import ru.brinetia.ktotam.model.entities.MSip

object CallTester {


    var isActivated = false
    val mSip = MSip()

    fun init(
            host: String,
            port: Int,
            username: String,
            password: String
    ) {
        // Release builds return at once, leaving isActivated false and mSip unchanged.
        if (App.isRelease()) return
        isActivated = true
        mSip.host = host
        mSip.port = port
        mSip.username = username
        mSip.password = password
    }

    fun makeFCMpush() {
        if (App.isRelease()) return
        val data = HashMap<String, String>()
        data["doorStationMode"] = "1"
        data["mac"] = "aaa"
        data["sipAddress"] = JsonArray().put("aaa").toString()
        // Passes the fake payload through the normal push path with the current token and the FCM
        // service code.
        ControllerPush.onPush(data, ControllerPushGoogle.tokenNow, Constants.PUSH_SERVICE_CODE_FCM)
    }

}
