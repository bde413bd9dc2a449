// Stand-in for com.sup.dev's CashBytes: an LRU cache of byte arrays bounded by their total size.
package com.sup.dev.java.classes.collections

class CashBytes<K>(private val maxBytes: Int) {

    private val map = LinkedHashMap<K, ByteArray>(16, 0.75f, true)
    private var bytes = 0

    @Synchronized
    operator fun get(key: K): ByteArray? = map[key]

    @Synchronized
    fun add(key: K, value: ByteArray) {
        map.remove(key)?.let { bytes -= it.size }
        map[key] = value
        bytes += value.size
        val i = map.entries.iterator()
        while (bytes > maxBytes && i.hasNext()) {
            val e = i.next()
            bytes -= e.value.size
            i.remove()
        }
    }
}
