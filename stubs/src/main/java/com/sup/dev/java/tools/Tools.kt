// Stand-in for com.sup.dev's small java.tools objects: collections, text, math, files, dates, colours, byte mapping.
package com.sup.dev.java.tools

import java.io.File
import java.text.SimpleDateFormat
import java.util.TimeZone

object ToolsCollections {

    /** The comparator may return any number; only its sign counts. */
    fun <T> sort(list: MutableList<T>, comparator: (T, T) -> Number) =
        list.sortWith { a, b -> java.lang.Long.signum(comparator(a, b).toLong()) }

    fun <T> removeIf(list: MutableList<T>, predicate: (T) -> Boolean) {
        list.removeAll { predicate(it) }
    }

    fun <T> indexOf(list: List<T>, predicate: (T) -> Boolean) = list.indexOfFirst(predicate)
}

object ToolsText {

    fun castToWebLink(s: String) = if (s.contains("://")) s else "http://$s"

    fun isInteger(s: String) = s.toIntOrNull() != null

    /** mm:ss */
    fun toTime(ms: Long): String {
        val s = ms / 1000
        return String.format("%02d:%02d", s / 60, s % 60)
    }
}

object ToolsMath {

    fun min(vararg values: Float): Float = values.min()
}

object ToolsFiles {

    fun addLines(path: String, index: Int, vararg lines: String) {
        val file = File(path)
        val list = file.readLines().toMutableList()
        list.addAll(index, lines.toList())
        file.writeText(list.joinToString("\n", postfix = "\n"))
    }

    fun readFile(file: File): ByteArray = file.readBytes()

    fun delete(file: File) {
        file.deleteRecursively()
    }
}

object ToolsDate {

    /** The device zone's current offset from UTC, in ms. */
    val timeZone: Long
        get() = TimeZone.getDefault().getOffset(System.currentTimeMillis()).toLong()

    /** Reads a time written in fromZone and writes it, in the same format, in the device zone. */
    fun getLocalDateTime(date: String, fromZone: String, format: String): String {
        val parser = SimpleDateFormat(format)
        parser.timeZone = TimeZone.getTimeZone(fromZone)
        return SimpleDateFormat(format).format(parser.parse(date)!!)
    }
}

object ToolsColor {

    fun setAlpha(alpha: Int, color: Int) = (color and 0x00FFFFFF) or (alpha shl 24)
}

object ToolsMapper {

    /** 16-bit samples to little-endian bytes. */
    fun toBytes(samples: ShortArray): ByteArray {
        val bytes = ByteArray(samples.size * 2)
        for (i in samples.indices) {
            bytes[i * 2] = samples[i].toInt().toByte()
            bytes[i * 2 + 1] = (samples[i].toInt() shr 8).toByte()
        }
        return bytes
    }
}
