package com.dev.support.settings

/** The default doors of new SIP settings, and the text shown when the microphone fails. */
object ControllerSipSettings {

    var micErrorText = 0
        private set
    private var doorNames = intArrayOf(0, 0, 0)

    fun init(mainDoorName: Int, secondDoorName: Int, lightName: Int, micErrorText: Int) {
        doorNames = intArrayOf(mainDoorName, secondDoorName, lightName)
        this.micErrorText = micErrorText
    }

    /** The main door (DTMF 1) is enabled; the second door (2) and the light (3) are not. */
    fun defaultDoors() = Array(3) { SipDoor(doorNames[it], it == 0, "${it + 1}", it) }
}
