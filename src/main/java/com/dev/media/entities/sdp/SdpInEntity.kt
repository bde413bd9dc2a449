package com.dev.media.entities.sdp

/**
 * A parsed remote SDP: the audio and the video media with the address, port and codecs each
 * offers. A media that is missing or has port 0 is null.
 */
class SdpInEntity(val audio: Media?, val video: Media?) {

    class Codec(val payloadType: Int, val name: String, val clockRate: Int, var fmtp: String? = null) {
        fun getNameAndClockRate() = "$name/$clockRate"
    }

    class Media(val ip: String, val port: Int, val codecs: List<Codec>)

    val audioCodecs: List<Codec>? get() = audio?.codecs
    val videoCodecs: List<Codec>? get() = video?.codecs

    fun isOnlyAudio() = audio != null && video == null

    fun isOnlyVideo() = video != null && audio == null

    fun getAudioCodec(name: String) = audioCodecs?.firstOrNull { it.name.equals(name, true) }
}
