/*
 * Shows the given RFID key and records it in ControllerUser with the current time as its creation
 * time.
 */
package ru.brinetia.ktotam.screens.rfid

import android.widget.TextView
import com.sup.dev.android.libs.screens.Screen
import ru.brinetia.ktotam.R
import ru.brinetia.ktotam.controllers.ControllerUser

class ScreenRfid(
    val key: String? = null
) : Screen(R.layout.screen_rfid) {

    val vTextKey: TextView = findViewById(R.id.vTextKey)

    init {
        disableNavigation()

        ControllerUser.rfidKey = key
        ControllerUser.rfidKeyCreateTime = System.currentTimeMillis()

        vTextKey.text = key
    }

    override fun onBackPressed(): Boolean {
        // Back zeroes the creation time and returns false.
        ControllerUser.rfidKeyCreateTime = 0
        return false
    }
}
