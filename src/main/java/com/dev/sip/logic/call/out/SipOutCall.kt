package com.dev.sip.logic.call.out

import com.dev.sip.entities.SipSubscriberEntity
import com.dev.sip.entities.accounts.SipAccountEntity

/**
 * An outgoing call. The app places none, so it holds no media and has nothing to stop.
 */
class SipOutCall(val sipSubscriber: SipSubscriberEntity, val sipAccount: SipAccountEntity, val sipOutCallSettings: SipOutCallSettings) {

    fun stopAudio() {}

    fun stopVideo() {}
}
