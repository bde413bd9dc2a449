// Stand-in for com.sup.dev's Subscription: a handle that cancels pending or periodic work.
package com.sup.dev.java.classes

import java.util.concurrent.atomic.AtomicBoolean

open class Subscription(private val onUnsubscribe: () -> Unit = {}) {

    private val unsubscribed = AtomicBoolean(false)

    fun isUnsubscribed() = unsubscribed.get()

    fun unsubscribe() {
        if (unsubscribed.compareAndSet(false, true)) onUnsubscribe()
    }
}
