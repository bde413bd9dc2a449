package com.dev.media.sdp

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SdpParserTest {

    private val session = "v=0\r\no=- 1 1 IN IP4 10.0.0.1\r\ns=-\r\nc=IN IP4 10.0.0.1\r\nt=0 0\r\n"
    private val audio = "m=audio 4000 RTP/AVP 8 0 101\r\na=rtpmap:101 telephone-event/8000\r\na=fmtp:101 0-15\r\n"
    private val video = "m=video 5000 RTP/AVP 96\r\nc=IN IP4 10.0.0.2\r\na=rtpmap:96 H264/90000\r\na=fmtp:96 packetization-mode=1\r\n"

    @Test
    fun audioOnly() {
        val sdp = SdpParser(session + audio).parse()
        assertTrue(sdp.isOnlyAudio())
        assertFalse(sdp.isOnlyVideo())
        assertNull(sdp.videoCodecs)
        assertEquals(listOf("PCMA/8000", "PCMU/8000", "telephone-event/8000"), sdp.audioCodecs!!.map { it.getNameAndClockRate() })
        assertEquals("10.0.0.1", sdp.audio!!.ip)
        assertEquals(4000, sdp.audio!!.port)
    }

    @Test
    fun videoOnlyTakesTheMediaAddress() {
        val sdp = SdpParser(session + video).parse()
        assertTrue(sdp.isOnlyVideo())
        assertFalse(sdp.isOnlyAudio())
        val codec = sdp.videoCodecs!!.single()
        assertEquals("H264/90000", codec.getNameAndClockRate())
        assertEquals("packetization-mode=1", codec.fmtp)
        assertEquals("10.0.0.2", sdp.video!!.ip)
    }

    @Test
    fun audioAndVideoAndARefusedStream() {
        val both = SdpParser(session + audio + video).parse()
        assertFalse(both.isOnlyAudio())
        assertFalse(both.isOnlyVideo())
        assertEquals(5000, both.video!!.port)
        // Port 0 refuses the stream, so only the audio counts.
        assertTrue(SdpParser(session + audio + video.replace("5000", "0")).parse().isOnlyAudio())
    }
}
