/*
 * Handles one incoming call from the side of its media. The constructor picks the codecs from the
 * offer, opens an RTP socket for each stream it takes, and builds the SDP answer once, which
 * onInvite then sends with 183. accept and cancel run on SipLib's background thread and report on
 * the main thread. sendDtmf uses a thread of its own and sends either RTP event packets through
 * sendRtp, which is synchronized, or SIP INFO requests in the dialog.
 */
package com.dev.sip.logic.call.`in`

import android.javax.sip.message.Request
import android.javax.sip.message.Response
import com.dev.media.entities.sdp.SdpInEntity
import com.dev.media.utils.NetHelper
import com.dev.media.utils.log.Logs
import com.dev.sip.Constants
import com.dev.sip.calls.ControllerCalls
import com.dev.sip.calls.SipCall
import com.dev.sip.calls.requests.CallRequestFactory
import com.dev.sip.entities.SipSubscriberEntity
import com.dev.sip.entities.accounts.SipAccountEntity
import com.dev.sip.exceptions.SipResponseException
import com.dev.sip.lib.SipLib
import com.dev.sip.logic.requests.BaseRequestFactory
import com.dev.sip.logic.stack.ControllerSipStacks
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import kotlin.concurrent.thread

/**
 * An incoming call: answering, hanging up and DTMF, and the RTP sockets of its media. The audio
 * answer takes the first G.711 codec of the offer; video is received with the offered codec.
 */
class SipInCall(val sipSubscriber: SipSubscriberEntity, val sipAccount: SipAccountEntity, val sipInCallSettings: SipInCallSettings) {

    /**
     * The stack's address comes first, so the SDP names the same host as the Via and Contact
     * headers.
     */
    val localIp: String = ControllerSipStacks.getStack(sipAccount)?.ip ?: NetHelper.localIpAddress
    val remoteSdp: SdpInEntity? get() = sipSubscriber.sdp
    /**
     * Takes the first PCMU or PCMA in offer order, compared without case; any other audio codec is
     * never chosen.
     */
    val audioCodec = remoteSdp?.audioCodecs?.firstOrNull { it.name.equals("PCMU", true) || it.name.equals("PCMA", true) }
    /**
     * Takes the first video codec of the offer, whatever its name.
     */
    val videoCodec = remoteSdp?.videoCodecs?.firstOrNull()
    private val dtmfCodec = remoteSdp?.getAudioCodec("telephone-event")

    /**
     * Each socket is bound in the constructor, and only for a chosen codec; a port that cannot be
     * bound makes construction throw.
     */
    val audioSocket: DatagramSocket? = audioCodec?.let { DatagramSocket(sipInCallSettings.audioPort) }
    val videoSocket: DatagramSocket? = videoCodec?.let { DatagramSocket(sipInCallSettings.videoPort) }
    val remoteAudioAddress = remoteSdp?.audio?.let { InetSocketAddress(it.ip, it.port) }

    /**
     * The sequence number, SSRC and timestamp start at random values below 0xFFFF and
     * Int.MAX_VALUE.
     */
    private var rtpSequence = (Math.random() * 0xFFFF).toInt()
    private val rtpSsrc = (Math.random() * Int.MAX_VALUE).toInt()
    var rtpTimestamp = (Math.random() * Int.MAX_VALUE).toInt()

    /** The answer to the offer, or null when neither its audio nor its video can be taken. */
    val localSdp: String? = if (audioSocket == null && videoSocket == null) null else StringBuilder().apply {
        // The same time value serves as both the session id and the version.
        val id = System.currentTimeMillis()
        append("v=0\r\no=- $id $id IN IP4 $localIp\r\ns=${Constants.SIP_USER_AGENT}\r\nc=IN IP4 $localIp\r\nt=0 0\r\n")
        remoteSdp?.audioCodecs?.let {
            // An audio offer without G.711 is refused with port 0 and its first payload type: an
            // offer of "96 101" is answered "m=audio 0 RTP/AVP 96". An offer with no audio at all
            // gets no m=audio line.
            if (audioCodec == null) append("m=audio 0 RTP/AVP ${it.first().payloadType}\r\n")
            else {
                // With PCMU 0 and telephone-event 101 offered, this writes "m=audio <audioPort>
                // RTP/AVP 0 101".
                append("m=audio ${sipInCallSettings.audioPort} RTP/AVP ${audioCodec.payloadType}${dtmfCodec?.let { " ${it.payloadType}" } ?: ""}\r\n")
                append("a=rtpmap:${audioCodec.payloadType} ${audioCodec.getNameAndClockRate()}\r\n")
                // Events 0-15 match the 16 characters of DTMF_EVENTS.
                dtmfCodec?.let { append("a=rtpmap:${it.payloadType} telephone-event/8000\r\na=fmtp:${it.payloadType} 0-15\r\n") }
                append("a=ptime:20\r\na=sendrecv\r\n")
            }
        }
        // Video is only received, so the answer is recvonly and repeats the offered fmtp
        // unchanged.
        videoCodec?.let {
            append("m=video ${sipInCallSettings.videoPort} RTP/AVP ${it.payloadType}\r\na=rtpmap:${it.payloadType} ${it.getNameAndClockRate()}\r\n")
            it.fmtp?.let { fmtp -> append("a=fmtp:${it.payloadType} $fmtp\r\n") }
            append("a=recvonly\r\n")
        }
    }.toString()

    /**
     * Looked up on every use; it becomes null once the call is removed from ControllerCalls.
     */
    private val sipCall: SipCall? get() = ControllerCalls.getCall(sipSubscriber)

    /** Answers the INVITE with 200 OK and the local SDP. The callbacks run on the main thread. */
    fun accept(onSuccess: () -> Unit, onError: (Exception) -> Unit) = SipLib.async {
        try {
            // A call that is already over, or any error while sending, is reported through
            // onError.
            val call = sipCall ?: throw IllegalStateException("The call is over")
            val ok = CallRequestFactory.create200okResponseForInvite(sipSubscriber, localSdp!!)
            call.serverTransaction!!.sendResponse(ok.clone() as Response)
            Logs.d(this, "[accept] ${sipSubscriber.callId}")
            SipLib.main(onSuccess)
        } catch (e: Exception) {
            SipLib.main { onError(e) }
        }
    }

    /**
     * Hangs up: 486 Busy Here before the answer, BYE after it. A call already over just ends.
     * The callbacks run on the main thread.
     */
    fun cancel(onSuccess: () -> Unit, onError: (Exception) -> Unit) = SipLib.async {
        // A call that is already removed counts as hung up, and nothing is sent.
        val call = sipCall ?: return@async SipLib.main(onSuccess)
        try {
            // Once the call is in state OK it is ended with a BYE, and the callbacks wait for the
            // BYE's result; before that, 486 answers the pending INVITE.
            if (call.callState == SipCall.CallState.OK) {
                SipLib.sendInDialog(sipAccount, call.serverDialog!!, CallRequestFactory.createByeRequest(call, false)) { _, e ->
                    SipLib.main { if (e == null) onSuccess() else onError(e) }
                }
            } else {
                call.serverTransaction!!.sendResponse(CallRequestFactory.create486BusyHereResponse(call))
                SipLib.main(onSuccess)
            }
        } catch (e: Exception) {
            SipLib.main { onError(e) }
        } finally {
            // The call is removed in every case, without waiting for the answer to the BYE, whose
            // callback is still found through its own pending entry.
            ControllerCalls.removeCall(call)
        }
    }

    /**
     * Sends the digits as RFC 2833 events when the offer has telephone-event, else as SIP INFO.
     */
    fun sendDtmf(dtmf: String, onSuccess: () -> Unit, onError: (SipInCall, Exception) -> Unit) {
        val dtmfCodec = dtmfCodec
        // Runs on a thread of its own, because event packets sleep between sends and INFO waits
        // for its answer.
        thread {
            try {
                for (digit in dtmf) {
                    // The position in DTMF_EVENTS is the event code: '5' is 5, '*' is 10, '#' is
                    // 11, and 'a' becomes 'A', which is 12.
                    val event = DTMF_EVENTS.indexOf(digit.uppercaseChar())
                    // A character that is not a DTMF digit stops the loop; digits before it have
                    // already been sent.
                    require(event >= 0) { "Not a DTMF digit: $digit" }
                    // RTP events are used only when the offer had telephone-event and an audio
                    // socket is open; otherwise each digit goes as INFO.
                    if (dtmfCodec != null && audioSocket != null) sendRtpEvent(dtmfCodec.payloadType, event)
                    else sendInfo(digit)
                }
                SipLib.main(onSuccess)
            } catch (e: Exception) {
                Logs.e(this, "[sendDtmf] $e")
                SipLib.main { onError(this, e) }
            }
        }
    }

    private fun sendRtpEvent(payloadType: Int, event: Int) {
        // All 8 packets of one digit share this timestamp, and the marker is set only on the
        // first.
        val timestamp = rtpTimestamp
        for (i in 1..8) {
            // Packets 1 to 5 report 160, 320, ... 800 samples (20 ms steps at 8000 Hz), and
            // packets 6 to 8 repeat 800 with the end bit of 0x8A set. 0x0A alone is volume 10.
            val end = i >= 6
            val duration = minOf(i, 5) * 160
            sendRtp(payloadType, byteArrayOf(event.toByte(), (if (end) 0x8A else 0x0A).toByte(), (duration shr 8).toByte(), duration.toByte()), i == 1, timestamp)
            Thread.sleep(20)
        }
        // A 60 ms pause separates one digit from the next.
        Thread.sleep(60)
    }

    private fun sendInfo(digit: Char) {
        val call = sipCall ?: throw IllegalStateException("The call is over")
        val info = call.serverDialog!!.createRequest(Request.INFO)
        // The digit travels in an application/dtmf-relay body, for example "Signal=5" with
        // "Duration=250".
        info.setContent("Signal=$digit\r\nDuration=250\r\n", BaseRequestFactory.headerFactory.createContentTypeHeader("application", "dtmf-relay"))
        // Blocks until the callback hands over its result; success is passed as Unit because the
        // queue cannot hold null.
        val done = java.util.concurrent.SynchronousQueue<Any>()
        SipLib.sendInDialog(sipAccount, call.serverDialog!!, info) { _, e -> done.put(e ?: Unit) }
        (done.poll(32, java.util.concurrent.TimeUnit.SECONDS) ?: throw SipResponseException(Response.REQUEST_TIMEOUT, "INFO")).let { if (it is Exception) throw it }
    }

    /**
     * Synchronized so that DTMF and other senders never share a sequence number or interleave
     * packets.
     */
    @Synchronized
    fun sendRtp(payloadType: Int, payload: ByteArray, marker: Boolean = false, timestamp: Int = rtpTimestamp) {
        val socket = audioSocket ?: return
        val seq = rtpSequence++
        val packet = ByteArray(12 + payload.size)
        // The header is byte 0x80 (RTP version 2), then the marker bit with the payload type, then
        // the low 16 bits of the sequence, then the timestamp and the SSRC, all big-endian.
        packet[0] = 0x80.toByte()
        packet[1] = ((if (marker) 0x80 else 0) or payloadType).toByte()
        for (i in 0..1) packet[2 + i] = (seq shr (8 * (1 - i))).toByte()
        for (i in 0..3) packet[4 + i] = (timestamp shr (8 * (3 - i))).toByte()
        for (i in 0..3) packet[8 + i] = (rtpSsrc shr (8 * (3 - i))).toByte()
        payload.copyInto(packet, 12)
        // Nothing is sent once stopAudio has closed the socket.
        if (!socket.isClosed) socket.send(DatagramPacket(packet, packet.size, remoteAudioAddress))
    }

    /**
     * Closing the socket ends all further sends, since sendRtp checks isClosed.
     */
    fun stopAudio() {
        audioSocket?.close()
    }

    fun stopVideo() {
        videoSocket?.close()
    }

    companion object {
        private const val DTMF_EVENTS = "0123456789*#ABCD"
    }
}
