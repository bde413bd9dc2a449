/*
 * Turns the text of a remote SDP into an SdpInEntity in one pass over its lines. Each m= line
 * opens a MediaBuilder, and the c=, a=rtpmap and a=fmtp lines after it fill in the latest one. A
 * c= line before any m= line sets the session address instead. At the end, the first audio and the
 * first video media with a nonzero port are built, each using its own address or else the session
 * one.
 */
package com.dev.media.sdp

import com.dev.media.entities.sdp.SdpInEntity

class SdpParser(private val sdp: String) {

    private class MediaBuilder(val type: String, val port: Int, var ip: String?, val codecs: MutableList<SdpInEntity.Codec>)

    fun parse(): SdpInEntity {
        var sessionIp: String? = null
        val medias = arrayListOf<MediaBuilder>()
        /**
         * Lines are trimmed, so spaces or a trailing CR cannot break the prefix checks below; a
         * line without '=' gets an empty value.
         */
        for (line in sdp.lines().map { it.trim() }) {
            val value = line.substringAfter('=', "")
            val media = medias.lastOrNull()
            when {
                // Takes the third field of "IN IP4 host/ttl" and drops what follows '/', so "IN
                // IP4 gw/127" gives "gw".
                line.startsWith("c=") -> value.split(" ").getOrNull(2)?.substringBefore('/').let { if (media == null) sessionIp = it else media.ip = it }
                line.startsWith("m=") -> {
                    val parts = value.split(" ").filter { it.isNotEmpty() }
                    // The formats after media, port and protocol become codecs. Static payload
                    // types get their name and clock rate at once; others get an empty name and
                    // rate 0 until an a=rtpmap names them. Non-numeric formats are dropped.
                    val codecs = parts.drop(3).mapNotNull { it.toIntOrNull() }.map { pt ->
                        STATIC_PAYLOADS[pt]?.let { SdpInEntity.Codec(pt, it.first, it.second) } ?: SdpInEntity.Codec(pt, "", 0)
                    }.toMutableList()
                    // For "audio 5004/2 RTP/AVP 0 101" the port is 5004; a missing or bad port
                    // gives 0, which media() later skips.
                    medias.add(MediaBuilder(parts[0], parts.getOrNull(1)?.substringBefore('/')?.toIntOrNull() ?: 0, null, codecs))
                }
                line.startsWith("a=rtpmap:") && media != null -> {
                    val pt = value.substringAfter(':').substringBefore(' ').toIntOrNull()
                    val encoding = value.substringAfter(' ').split("/")
                    val index = media.codecs.indexOfFirst { it.payloadType == pt }
                    // Only payload types listed on the m= line are replaced, and any fmtp read
                    // before is kept; an index of 0 or more means pt matched, so it is not null
                    // here.
                    if (index >= 0) media.codecs[index] =
                        SdpInEntity.Codec(pt!!, encoding[0], encoding.getOrNull(1)?.toIntOrNull() ?: 0, media.codecs[index].fmtp)
                }
                line.startsWith("a=fmtp:") && media != null -> {
                    val pt = value.substringAfter(':').substringBefore(' ').toIntOrNull()
                    media.codecs.firstOrNull { it.payloadType == pt }?.fmtp = value.substringAfter(' ')
                }
            }
        }
        fun media(type: String) = medias.firstOrNull { it.type == type && it.port > 0 }?.let {
            SdpInEntity.Media(it.ip ?: sessionIp ?: "", it.port, it.codecs)
        }
        return SdpInEntity(media("audio"), media("video"))
    }

    companion object {
        private val STATIC_PAYLOADS = mapOf(0 to ("PCMU" to 8000), 8 to ("PCMA" to 8000), 26 to ("JPEG" to 90000), 34 to ("H263" to 90000))
    }
}
