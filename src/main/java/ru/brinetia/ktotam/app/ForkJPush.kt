/*
 * isJPEnabled is a compile-time false, so init returns at once and tokenNow always yields an empty
 * string.
 */
package ru.brinetia.ktotam.app

class ForkJPush {

    companion object {

        const val isJPEnabled = false

        fun init(){
            if(!isJPEnabled) return
        }

        val tokenNow: String
            get() {
                return ""
            }

    }

}
