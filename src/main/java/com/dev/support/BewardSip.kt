package com.dev.support

import com.dev.media.utils.log.Logs
import com.dev.sip.Constants
import com.dev.sip.entities.accounts.SipAccountEntity
import com.dev.sip.lib.SipLib

/**
 * The app's SIP facade: registration of an account and the incoming calls it gets. The callbacks
 * run on the main thread.
 */
object BewardSip {

    var transport = Constants.Transport.UDP
        private set

    /** debug turns the debug log on; expiry is the registration's lifetime in seconds. */
    fun init(debug: Boolean, expiry: Int, transport: Constants.Transport) {
        Logs.enabled = debug
        this.transport = transport
        SipLib.init(expiry)
    }

    fun registrate(
        sipAccount: SipAccountEntity,
        callListener: CallListener,
        onSuccess: (SipAccountEntity) -> Unit = {},
        error: (SipAccountEntity, Exception) -> Unit
    ) = SipLib.async {
        SipLib.register(sipAccount, callListener) { e -> SipLib.main { if (e == null) onSuccess(sipAccount) else error(sipAccount, e) } }
    }

    fun removeRegistration(
        sipAccount: SipAccountEntity,
        onSuccess: (SipAccountEntity) -> Unit,
        onError: (SipAccountEntity, Exception) -> Unit
    ) = SipLib.async {
        SipLib.unregister(sipAccount) { e -> SipLib.main { if (e == null) onSuccess(sipAccount) else onError(sipAccount, e) } }
    }
}
