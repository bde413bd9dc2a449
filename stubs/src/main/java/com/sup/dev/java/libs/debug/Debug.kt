// Stand-in for com.sup.dev's debug log: prints info/err lines and keeps the recent ones for bug reports.
package com.sup.dev.java.libs.debug

import java.io.PrintWriter
import java.io.StringWriter

fun info(vararg o: Any?) = Debug.info(*o)

fun err(vararg o: Any?) = Debug.err(*o)

fun log(vararg o: Any?) = Debug.info(*o)

object Debug {

    private const val MAX_LINES = 500
    private val lines = ArrayList<String>()

    /** The most recent info/err lines, oldest first. */
    val log: List<String>
        get() = synchronized(lines) { ArrayList(lines) }

    fun info(vararg o: Any?) = print("I", o)

    fun err(vararg o: Any?) = print("E", o)

    fun logPrint(t: Throwable) {
        val w = StringWriter()
        t.printStackTrace(PrintWriter(w))
        print("E", arrayOf(w.toString()))
    }

    private fun print(level: String, o: Array<out Any?>) {
        val line = level + " " + o.joinToString(" ") { if (it is Throwable) it.toString() + "\n" + it.stackTrace.joinToString("\n") { s -> "\tat $s" } else it.toString() }
        synchronized(lines) {
            lines.add(line)
            if (lines.size > MAX_LINES) lines.removeAt(0)
        }
        if (level == "E") System.err.println(line) else println(line)
    }
}
