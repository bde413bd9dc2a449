package com.dev.support.media.video

import com.dev.media.utils.NetHelper
import com.dev.media.utils.log.Logs
import com.dev.sip.lib.SipLib
import com.dev.sip.logic.call.`in`.SipInCall
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

/**
 * Hands a call's RTP video to the player: packets that reach the call's video port are sent on
 * to a free loopback port, which the player opens through the SDP it is given.
 */
object ControllerVideo {

    private val redirects = ConcurrentHashMap<String, DatagramSocket>()

    /** onLocalSdp gets the player's SDP on the main thread. A call without video gets none. */
    fun startRedirectVideo(sipCall: SipInCall, onLocalSdp: (String) -> Unit) {
        val socket = sipCall.videoSocket ?: return
        val codec = sipCall.videoCodec!!
        val loopback = InetAddress.getLoopbackAddress()
        val playerPort = NetHelper.getFreePort()
        val out = DatagramSocket()
        redirects.put(sipCall.sipSubscriber.callId, out)?.close()
        thread(name = "ControllerVideo") {
            val packet = DatagramPacket(ByteArray(65536), 65536)
            try {
                while (!out.isClosed) {
                    socket.receive(packet)
                    out.send(DatagramPacket(packet.data, packet.length, loopback, playerPort))
                }
            } catch (e: Exception) {
                Logs.d(this, "[redirect] stopped: $e")
            }
        }
        val ip = loopback.hostAddress
        val sdp = "v=0\r\no=- 0 0 IN IP4 $ip\r\ns=video\r\nc=IN IP4 $ip\r\nt=0 0\r\n" +
                "m=video $playerPort RTP/AVP ${codec.payloadType}\r\na=rtpmap:${codec.payloadType} ${codec.getNameAndClockRate()}\r\n" +
                (codec.fmtp?.let { "a=fmtp:${codec.payloadType} $it\r\n" } ?: "")
        SipLib.main { onLocalSdp(sdp) }
    }

    fun onCallEnd(sipCall: SipInCall) {
        redirects.remove(sipCall.sipSubscriber.callId)?.close()
        sipCall.stopVideo()
    }
}
