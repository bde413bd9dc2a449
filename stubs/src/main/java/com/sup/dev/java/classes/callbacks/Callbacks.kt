// Stand-in for com.sup.dev's callback types (Callback, Callback1, CallbacksList1).
package com.sup.dev.java.classes.callbacks

fun interface Callback {
    fun callback()
}

fun interface Callback1<A> {
    fun callback(a: A)
}

class CallbacksList1<T> {

    private val list = ArrayList<(T) -> Unit>()

    fun add(callback: (T) -> Unit) {
        list.add(callback)
    }

    fun invoke(value: T) {
        for (c in ArrayList(list)) c(value)
    }
}
