package com.dev.sip.utils

object DomainResolver {

    /**
     * The domain name in an address such as "sip.example.com:5060", or null when the address is
     * an IPv4 literal and needs no resolving.
     */
    fun getName(host: String): String? {
        val name = host.substringBefore(':').trim()
        return if (name.isEmpty() || name.matches(Regex("[0-9.]+"))) null else name
    }
}
