package com.dev.sip.entities

import com.dev.media.entities.sdp.SdpInEntity

class SipSubscriberEntity(val callId: String, var name: String, val from: String, val to: String) {
    var sdp: SdpInEntity? = null

    /** The display name, else the user part of the caller's URI. */
    val nameOrNumber: String get() = name.ifEmpty { from.substringBefore('@') }

    override fun toString() = "SipSubscriberEntity(callId=$callId, name=$name, from=$from, to=$to)"
}
