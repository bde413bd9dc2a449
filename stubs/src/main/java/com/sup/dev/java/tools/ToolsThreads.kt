// Stand-in for com.sup.dev's ToolsThreads: main-thread posts, background threads, delays and timers, each cancellable.
package com.sup.dev.java.tools

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.sup.dev.java.classes.Subscription

object ToolsThreads {

    private val handler by lazy { Handler(Looper.getMainLooper()) }

    /** Runs now when already on the main thread, else posts to it. */
    fun main(block: () -> Unit): Subscription {
        if (Looper.myLooper() != Looper.getMainLooper()) return main(0L, block)
        block()
        return Subscription()
    }

    fun main(nextTick: Boolean, block: () -> Unit): Subscription = if (nextTick) main(0L, block) else main(block)

    fun main(delayMs: Long, block: () -> Unit): Subscription {
        val subscription = Subscription()
        handler.postDelayed({ if (!subscription.isUnsubscribed()) block() }, delayMs)
        return subscription
    }

    fun thread(block: () -> Unit) {
        kotlin.concurrent.thread(isDaemon = true) { block() }
    }

    fun thread(delayMs: Long, block: () -> Unit) = thread {
        Thread.sleep(delayMs)
        block()
    }

    fun timerMain(periodMs: Long, onTick: (Subscription) -> Unit): Subscription = timerMain(periodMs, -1, onTick, null)

    /** Ticks every periodMs until durationMs has passed or the subscription is cancelled; onFinish then runs once on the main thread. */
    fun timerMain(periodMs: Long, durationMs: Long, onTick: (Subscription) -> Unit, onFinish: (() -> Unit)?): Subscription {
        val subscription = Subscription { if (onFinish != null) handler.post(onFinish) }
        val start = SystemClock.uptimeMillis()
        handler.postDelayed(object : Runnable {
            override fun run() {
                if (subscription.isUnsubscribed()) return
                onTick(subscription)
                if (durationMs >= 0 && SystemClock.uptimeMillis() - start >= durationMs) subscription.unsubscribe()
                if (!subscription.isUnsubscribed()) handler.postDelayed(this, periodMs)
            }
        }, periodMs)
        return subscription
    }

    fun timerThread(periodMs: Long, onTick: (Subscription) -> Unit): Subscription {
        val subscription = Subscription()
        thread {
            while (!subscription.isUnsubscribed()) {
                Thread.sleep(periodMs)
                if (!subscription.isUnsubscribed()) onTick(subscription)
            }
        }
        return subscription
    }
}
