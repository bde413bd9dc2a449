package com.dev.support.settings

/** A door the station opens on a DTMF code. nameRes is a string resource of the app. */
class SipDoor(var nameRes: Int = 0, var enabled: Boolean = false, var dtmf: String = "", var iconPosition: Int = 0)
