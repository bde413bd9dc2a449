package com.dev.sip.logic.call.`in`

/** The local RTP ports of an incoming call's audio and video. */
class SipInCallSettings(val audioPort: Int, val videoPort: Int)
