/*
 * Holds one SIP text message: its call, parties, text, time and direction.
 */
package com.dev.sip.entities

data class SipMessageEntity(
    val callId: String,
    val from: String,
    val to: String,
    val text: String?,
    val time: Long,
    val incoming: Boolean
)
