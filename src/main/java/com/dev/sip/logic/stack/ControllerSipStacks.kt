/*
 * Keeps one SIP stack per account plus an optional P2P stack in a shared list, and rebuilds a
 * stack when its account, the local IP or its stopped state changes. Init calls look up the
 * current stack by URI, or take the P2P entry, and then stop, remove and recreate it when needed.
 * Lookups match an incoming URI, and optionally its sender, against the non-P2P stacks first and
 * fall back to the P2P stack. A stopped stack stays in the list until the next init or P2P stop
 * replaces or drops it.
 */
package com.dev.sip.logic.stack

import com.dev.media.utils.NetHelper
import com.dev.sip.entities.accounts.SipAccountEntity
import com.dev.sip.entities.accounts.SipP2PSettings
import com.dev.sip.lib.SipLib
import com.dev.sip.utils.DomainResolver

object ControllerSipStacks {
    /**
     * All stacks made here, both account and P2P; removal happens only through stopAndRemoveStack.
     */
    private val stacks = arrayListOf<SipStackCore>()

    @Throws(Exception::class)
    fun initStack(sipAccount: SipAccountEntity) = initIfNeed(sipAccount)

    /**
     * Returns true when a stack was created. The old stack's port is kept if it is non-negative
     * and available for the account's transport; otherwise a free port is taken. For example, a
     * stack on 5060 whose local IP changed is rebuilt on 5060 if that port is still available.
     */
    @Throws(Exception::class)
    private fun initIfNeed(sipAccount: SipAccountEntity): Boolean {
        val stack = getStackByUri(sipAccount.uri)
        if (stack == null || stack.sipAccount != sipAccount || stack.ip != NetHelper.localIpAddress || stack.wasStopped) {
            val port = if(stack != null) stack.port else NetHelper.getFreePort()
            // Stops and removes the old stack before the port availability check and before the
            // new stack is added.
            stopAndRemoveStack(stack)
            createStack(sipAccount, if(port < 0 || ! NetHelper.isPortAvailable(port, sipAccount.transport.toString())) NetHelper.getFreePort() else port )
            return true
        }
        return false
    }

    @Throws(Exception::class)
    fun initP2PStack(sipP2PSettings: SipP2PSettings, callback: SipLib.InitP2PCallback) {
        // Reuses the existing P2P stack unless its settings or IP changed or it was stopped; the
        // callback always gets the account of the stack that ends up current.
        var stack = getP2PStack()
        if (stack != null) {
            if (stack.sipP2PSettings != sipP2PSettings || stack.ip != NetHelper.localIpAddress || stack.wasStopped) {
                stopAndRemoveStack(stack)
                stack = createStack(sipP2PSettings)
            }
        } else {
            stack = createStack(sipP2PSettings)
        }
        callback.onSuccess(stack.sipAccount)
    }

    @Throws(Exception::class)
    private fun createStack(sipAccount: SipAccountEntity, port: Int): SipStackCore {
        val stack = SipStackCore(sipAccount, port)
        stacks.add(stack)
        return stack
    }

    @Throws(Exception::class)
    private fun createStack(sipP2PSettings: SipP2PSettings): SipStackCore {
        val stack = SipStackCore(sipP2PSettings)
        stacks.add(stack)
        return stack
    }

    /**
     * Only stops the stack and leaves it listed, so the next initStack sees wasStopped and
     * rebuilds it.
     */
    fun stopStack(sipAccount: SipAccountEntity) {
        getStackByUri(sipAccount.uri)?.apply { stop() }
    }

    fun stopP2PStack(callback: SipLib.RemoveP2PCallback) {
        stopAndRemoveStack(getP2PStack())
        callback.onComplete()
    }

    private fun stopAndRemoveStack(stack: SipStackCore?) {
        stack?.let {
            it.stop()
            stacks.remove(it)
        }
    }

    // Non-P2P stack whose name is in the uri, or whose login and local IP are in the uri and whose server is the sender
    private fun getStackByUri(uri: String, from: String? = null) = stacks.find { stack ->
        !stack.isP2PStack && (uri.contains(stack.sipStack.getStackName(), ignoreCase = true) ||
                (uri.split("@")[0].contains(stack.sipAccount.login, ignoreCase = true) &&
                        uri.contains(stack.ip, ignoreCase = true) && from != null &&
                        (from.contains(stack.sipAccount.serverAddress, ignoreCase = true) ||
                                stack.getResolvedAddress(DomainResolver.getName(stack.sipAccount.serverAddress)) != null &&
                                from.contains(stack.getResolvedAddress(DomainResolver.getName(stack.sipAccount.serverAddress)).toString())))
                )
    }

    /**
     * P2P accounts go straight to the P2P stack; others go through the URI lookup with no sender.
     */
    fun getStack(sipAccount: SipAccountEntity) = if (sipAccount.isP2P) getP2PStack() else getStack(sipAccount.uri, null)

    @JvmOverloads
    fun getStack(uri: String, from: String? = null) = (getStackByUri(uri, from) ?: getP2PStack())?.let { stack ->
        if (stack.isP2PStack && ! uri.contains(stack.ip)) null
        else stack
    }

    @Synchronized
    fun getP2PStack() = stacks.find { it.isP2PStack }

    fun getSipAccountP2P() = getP2PStack()?.sipAccount
}
