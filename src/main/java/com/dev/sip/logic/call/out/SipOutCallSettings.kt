package com.dev.sip.logic.call.out

/** The local RTP ports of an outgoing call's audio and video. */
class SipOutCallSettings(val audioPort: Int, val videoPort: Int)
