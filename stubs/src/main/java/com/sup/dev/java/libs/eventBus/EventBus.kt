// Stand-in for com.sup.dev's EventBus: type-keyed synchronous events; the bus holds subscribers weakly (their owners keep them).
package com.sup.dev.java.libs.eventBus

import java.lang.ref.WeakReference
import kotlin.reflect.KClass

object EventBus {

    private val subscribers = ArrayList<WeakReference<EventBusSubscriber>>()

    fun <T : Any> subscribe(cls: KClass<T>, onEvent: (T) -> Unit) = EventBusSubscriber().subscribe(cls, onEvent)

    fun post(event: Any) {
        val live = synchronized(subscribers) {
            subscribers.removeAll { it.get() == null }
            subscribers.mapNotNull { it.get() }
        }
        for (s in live) s.deliver(event)
    }

    internal fun add(subscriber: EventBusSubscriber) = synchronized(subscribers) {
        if (subscribers.none { it.get() === subscriber }) subscribers.add(WeakReference(subscriber))
    }

    internal fun remove(subscriber: EventBusSubscriber) = synchronized(subscribers) {
        subscribers.removeAll { it.get() === subscriber || it.get() == null }
    }
}

class EventBusSubscriber {

    private val handlers = ArrayList<Pair<Class<*>, (Any) -> Unit>>()

    fun <T : Any> subscribe(cls: KClass<T>, onEvent: (T) -> Unit): EventBusSubscriber {
        @Suppress("UNCHECKED_CAST")
        synchronized(handlers) { handlers.add(cls.java to { e: Any -> onEvent(e as T) }) }
        EventBus.add(this)
        return this
    }

    fun unsubscribe() {
        synchronized(handlers) { handlers.clear() }
        EventBus.remove(this)
    }

    internal fun deliver(event: Any) {
        for ((cls, handler) in synchronized(handlers) { ArrayList(handlers) }) if (cls.isInstance(event)) handler(event)
    }
}
