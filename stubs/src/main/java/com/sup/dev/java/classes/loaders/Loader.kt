// Stand-in for com.sup.dev's Loader: loads a value once, caches it and hands it to every waiting callback.
package com.sup.dev.java.classes.loaders

abstract class Loader<T> {

    private val waiting = ArrayList<(T?) -> Unit>()
    private var loading = false
    private var loaded = false
    private var result: T? = null

    protected abstract fun load(callback: (T?) -> Unit)

    fun get(callback: (T?) -> Unit) {
        if (loaded) {
            callback(result)
            return
        }
        waiting.add(callback)
        if (loading) return
        loading = true
        load { r ->
            result = r
            loaded = true
            val list = ArrayList(waiting)
            waiting.clear()
            for (c in list) c(r)
        }
    }
}
