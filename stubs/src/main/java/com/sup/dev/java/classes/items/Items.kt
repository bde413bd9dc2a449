// Stand-in for com.sup.dev's small holders: Item (a mutable box) and Switcher (alternates two values).
package com.sup.dev.java.classes.items

class Item<A>(var a: A)

class Switcher<T>(private val a: T, private val b: T) {

    private var first = false

    fun switcher(): T {
        first = !first
        return if (first) a else b
    }
}
