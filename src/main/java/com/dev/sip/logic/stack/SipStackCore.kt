/*
 * Runs one NIST JAIN-SIP stack and provider for a single account on the local IP and a given port,
 * and fans every SIP event out to the registered request managers. Construction does all the
 * setup: it resets the factory, creates a stack named by the account URI, opens a listening point
 * on ip:port with the account's transport, and registers itself as the listener. Requests,
 * responses and client timeouts pass through dispatch to each manager in turn. The authentication
 * helper is built on first use from the account's login, password and server. stop ends the stack
 * and runs its teardown only once.
 */
package com.dev.sip.logic.stack

import android.gov.nist.javax.sip.SipStackExt
import android.gov.nist.javax.sip.clientauthutils.AccountManager
import android.gov.nist.javax.sip.clientauthutils.AuthenticationHelper
import android.gov.nist.javax.sip.clientauthutils.UserCredentials
import android.javax.sip.DialogTerminatedEvent
import android.javax.sip.IOExceptionEvent
import android.javax.sip.RequestEvent
import android.javax.sip.ResponseEvent
import android.javax.sip.SipFactory
import android.javax.sip.SipListener
import android.javax.sip.SipProvider
import android.javax.sip.SipStack
import android.javax.sip.TimeoutEvent
import android.javax.sip.TransactionTerminatedEvent
import com.dev.media.utils.NetHelper
import com.dev.media.utils.log.Logs
import com.dev.sip.Constants
import com.dev.sip.entities.accounts.SipAccountEntity
import com.dev.sip.entities.accounts.SipP2PSettings
import com.dev.sip.logic.requests.BaseRequestFactory
import com.dev.sip.logic.requests.RequestManager
import java.net.InetAddress
import java.util.Properties

/**
 * One JAIN-SIP stack and provider for one account, listening on ip:port. The stack is named by
 * the account URI. Everything it receives goes to the registered RequestManagers.
 */
class SipStackCore private constructor(val sipAccount: SipAccountEntity, val port: Int, val sipP2PSettings: SipP2PSettings?) : SipListener {

    /**
     * Stack for a registered account; without P2P settings isP2PStack is false.
     */
    @Throws(Exception::class)
    constructor(sipAccount: SipAccountEntity, port: Int) : this(sipAccount, port, null)

    /**
     * Builds the account from the P2P login with an empty password, the local IP as server and
     * UDP, and listens on the same port the account carries.
     */
    @Throws(Exception::class)
    constructor(sipP2PSettings: SipP2PSettings) : this(
        SipAccountEntity(sipP2PSettings.login, "", NetHelper.localIpAddress, sipP2PSettings.port, Constants.Transport.UDP, true),
        sipP2PSettings.port, sipP2PSettings
    )

    /**
     * Declared before the init block so it is already set when init opens the listening point; it
     * is read once, so contactUri keeps this address for the stack's life.
     */
    val ip: String = NetHelper.localIpAddress
    val isP2PStack get() = sipP2PSettings != null
    /**
     * Read by stop so that a second call does nothing.
     */
    var wasStopped = false
        private set

    val sipStack: SipStack
    val sipProvider: SipProvider

    init {
        // The factory keeps stacks by name and would hand back a stopped one, so it is reset.
        val factory = SipFactory.getInstance().apply { resetFactory(); pathName = "android.gov.nist" }
        // REENTRANT_LISTENER lets the NIST stack call this listener from several threads at once,
        // so managers may see events concurrently.
        sipStack = factory.createSipStack(Properties().apply {
            setProperty("android.javax.sip.STACK_NAME", sipAccount.uri)
            setProperty("android.gov.nist.javax.sip.REENTRANT_LISTENER", "true")
        })
        // The transport enum name is lowercased, e.g. UDP becomes "udp", the form the listening
        // point takes.
        val listeningPoint = sipStack.createListeningPoint(ip, port, sipAccount.transport.name.lowercase())
        sipProvider = sipStack.createSipProvider(listeningPoint)
        sipProvider.addSipListener(this)
        Logs.d(this, "[init] stack ${sipAccount.uri} on $ip:$port")
    }

    val contactUri: String get() = "${sipAccount.login}@$ip:$port"

    /**
     * Lazy, so it is only built when a challenge needs answering; the AccountManager ignores its
     * arguments and answers every realm with the same account credentials.
     */
    val authenticationHelper: AuthenticationHelper by lazy {
        (sipStack as SipStackExt).getAuthenticationHelper(AccountManager { _, _ ->
            object : UserCredentials {
                override fun getUserName() = sipAccount.login
                override fun getPassword() = sipAccount.password
                override fun getSipDomain() = sipAccount.serverAddress
            }
        }, BaseRequestFactory.headerFactory)
    }

    /** The IP address of a host name, or null when it cannot be resolved. */
    fun getResolvedAddress(name: String?): String? = try {
        // A null name gives null without a lookup; any lookup failure also gives null.
        name?.let { InetAddress.getByName(it).hostAddress }
    } catch (e: Exception) {
        null
    }

    fun stop() {
        if (wasStopped) return
        // Set before teardown, so a failing removeSipListener or stop still counts as stopped.
        wasStopped = true
        try {
            sipProvider.removeSipListener(this)
            sipStack.stop()
        } catch (e: Exception) {
            Logs.e(this, "[stop] $e")
        }
    }

    private fun dispatch(name: String, block: (RequestManager) -> Unit) {
        // Each manager is guarded separately: a throwing manager is logged and the rest still get
        // the event.
        for (manager in RequestManager.managers) try {
            block(manager)
        } catch (e: Exception) {
            Logs.e(this, "[$name] ${manager.javaClass.simpleName}: $e")
        }
    }

    override fun processRequest(requestEvent: RequestEvent) = dispatch("processRequest") { it.processRequest(requestEvent) }

    override fun processResponse(responseEvent: ResponseEvent) = dispatch("processResponse") { it.processResponse(responseEvent) }

    override fun processTimeout(timeoutEvent: TimeoutEvent) {
        // Server transaction timeouts are dropped; only client transaction timeouts reach the
        // managers.
        if (timeoutEvent.isServerTransaction) return
        dispatch("processTimeout") { it.processTimeout(timeoutEvent) }
    }

    override fun processIOException(exceptionEvent: IOExceptionEvent) = Logs.e(this, "[processIOException] ${exceptionEvent.host}:${exceptionEvent.port}")

    override fun processTransactionTerminated(transactionTerminatedEvent: TransactionTerminatedEvent) {}

    override fun processDialogTerminated(dialogTerminatedEvent: DialogTerminatedEvent) {}
}
