/*
 * Runs one call's two-way G.711 audio on two worker threads that share the volatile running flag.
 * start launches them once the call has an audio socket; onCallEnd clears the flag, and each
 * thread then leaves its loop and releases its AudioTrack or AudioRecord. The receive thread
 * strips RTP headers, decodes µ-law or A-law to little-endian 16-bit PCM and plays it; the record
 * thread reads 320-byte frames, applies the gain, encodes and sends them as RTP. The frame
 * callbacks run on these worker threads, not the main thread.
 */
package com.dev.support.media.audio

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.os.SystemClock
import com.dev.media.utils.log.Logs
import com.dev.sip.lib.SipLib
import com.dev.sip.logic.call.`in`.SipInCall
import com.sup.dev.java.classes.callbacks.Callback1
import java.net.DatagramPacket
import java.net.SocketTimeoutException
import kotlin.concurrent.thread

/**
 * The two-way audio of one call: G.711 (PCMU or PCMA, as answered) over RTP, 20 ms frames of
 * 8 kHz mono PCM from AudioRecord and to AudioTrack. The frame callbacks get the microphone
 * (input) and the speaker (output) PCM.
 */
class CallAudio(private val sipCall: SipInCall) {

    /**
     * Read by the receive thread on each packet; changing it mid-call rebuilds the AudioTrack on
     * the new stream.
     */
    var outStreamType = AudioManager.STREAM_VOICE_CALL
    private var onInputFrame: Callback1<ByteArray?>? = null
    private var onOutputFrame: Callback1<ByteArray?>? = null
    @Volatile
    private var running = false

    fun setOnInputFrame(onInputFrame: Callback1<ByteArray?>) {
        this.onInputFrame = onInputFrame
    }

    fun setOnOutputFrame(onOutputFrame: Callback1<ByteArray?>) {
        this.onOutputFrame = onOutputFrame
    }

    fun start(micGain: Float, onRecvAudioTimeout: () -> Unit) {
        // A second start while running, or a call with no audio socket, does nothing.
        if (running || sipCall.audioSocket == null) return
        running = true
        thread(name = "CallAudio-in") { receive(onRecvAudioTimeout) }
        thread(name = "CallAudio-out") { record(micGain) }
    }

    fun onCallEnd() {
        running = false
    }

    private fun receive(onRecvAudioTimeout: () -> Unit) {
        val socket = sipCall.audioSocket!!
        val codec = sipCall.audioCodec!!
        val packet = DatagramPacket(ByteArray(2048), 2048)
        var track: AudioTrack? = null
        var trackStreamType = -1
        var lastAudio = SystemClock.elapsedRealtime()
        try {
            // The 500 ms timeout lets the loop see running turn false and check the silence timer
            // even when no packets come.
            socket.soTimeout = 500
            while (running) {
                try {
                    socket.receive(packet)
                } catch (e: SocketTimeoutException) {
                    // Counted from the last accepted packet, so 10 s without matching audio ends
                    // both threads and posts the callback to the main thread.
                    if (SystemClock.elapsedRealtime() - lastAudio > NO_AUDIO_TIMEOUT) {
                        running = false
                        SipLib.main(onRecvAudioTimeout)
                    }
                    continue
                }
                val data = packet.data
                // Per RTP, the low 4 bits of the first byte count 4-byte CSRC entries after the
                // 12-byte header; byte 0x80 gives 12.
                val headerSize = 12 + 4 * (data[0].toInt() and 0x0F)
                // Low 7 bits of the second byte are the payload type; other types and header-only
                // packets are skipped and do not reset the silence timer.
                if ((data[1].toInt() and 0x7F) != codec.payloadType || packet.length <= headerSize) continue
                lastAudio = SystemClock.elapsedRealtime()
                // Each G.711 byte becomes two PCM bytes: a 172-byte packet with a 12-byte header
                // gives 160 samples, 320 bytes, one 20 ms frame.
                val pcm = ByteArray((packet.length - headerSize) * 2)
                for (i in 0 until packet.length - headerSize) {
                    val sample = if (codec.name.equals("PCMU", true)) ulawToLinear(data[headerSize + i]) else alawToLinear(data[headerSize + i])
                    pcm[2 * i] = sample.toByte()
                    pcm[2 * i + 1] = (sample shr 8).toByte()
                }
                onOutputFrame?.callback(pcm)
                if (track == null || trackStreamType != outStreamType) {
                    track?.release()
                    trackStreamType = outStreamType
                    track = AudioTrack(trackStreamType, RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                        maxOf(AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), FRAME * 8), AudioTrack.MODE_STREAM)
                    track.play()
                }
                track.write(pcm, 0, pcm.size)
            }
        } catch (e: Exception) {
            Logs.d(this, "[receive] stopped: $e")
        }
        track?.release()
    }

    private fun record(micGain: Float) {
        val codec = sipCall.audioCodec!!
        val recorder = AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
            maxOf(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), FRAME * 8))
        try {
            recorder.startRecording()
            val frame = ByteArray(FRAME)
            var next = System.currentTimeMillis()
            while (running) {
                var read = 0
                // Fills the frame across short reads and stops early when read returns zero or an
                // error.
                while (read < FRAME) read += recorder.read(frame, read, FRAME - read).takeIf { it > 0 } ?: break
                val payload = ByteArray(FRAME / 2)
                for (i in payload.indices) {
                    // Little-endian sample times gain; with gain 2.0, 20000 gives 40000, clipped
                    // to 32767.
                    val sample = ((frame[2 * i + 1].toInt() shl 8) or (frame[2 * i].toInt() and 0xFF)) * micGain
                    val clipped = sample.toInt().coerceIn(-32768, 32767)
                    // The gained, clipped sample is written back, so the input callback gets what
                    // is sent.
                    frame[2 * i] = clipped.toByte()
                    frame[2 * i + 1] = (clipped shr 8).toByte()
                    payload[i] = if (codec.name.equals("PCMU", true)) linearToUlaw(clipped) else linearToAlaw(clipped)
                }
                onInputFrame?.callback(frame.copyOf())
                sipCall.sendRtp(codec.payloadType, payload)
                // Advances by the 160 samples of the frame at 8 kHz.
                sipCall.rtpTimestamp += FRAME / 2
                // Paced to a 20 ms schedule; a late frame skips the sleep so the sender catches
                // up.
                next += 20
                (next - System.currentTimeMillis()).takeIf { it > 0 }?.let { Thread.sleep(it) }
            }
        } catch (e: Exception) {
            Logs.d(this, "[record] stopped: $e")
        }
        recorder.release()
    }

    companion object {
        private const val RATE = 8000
        /** Bytes of one 20 ms frame of 16-bit PCM. */
        private const val FRAME = 320
        /**
         * Milliseconds without accepted audio before the call audio stops.
         */
        private const val NO_AUDIO_TIMEOUT = 10000L

        /**
         * G.711 µ-law: magnitude capped at 32635 plus bias 0x84, the highest set bit picks the
         * exponent, and the result is inverted; 0 gives s = 132, exponent 0, mantissa 0, stored as
         * 0xFF.
         */
        fun linearToUlaw(pcm: Int): Byte {
            val sign = if (pcm < 0) 0x80 else 0
            val s = minOf(if (pcm < 0) -pcm else pcm, 32635) + 0x84
            var exponent = 7
            while (exponent > 0 && (s and (0x80 shl exponent)) == 0) exponent--
            return (sign or (exponent shl 4) or ((s shr (exponent + 3)) and 0x0F)).inv().toByte()
        }

        /**
         * Inverse of linearToUlaw: 0xFF inverts to 0, giving (0x84 shl 0) - 0x84 = 0.
         */
        fun ulawToLinear(ulaw: Byte): Int {
            val v = ulaw.toInt().inv() and 0xFF
            val s = ((((v and 0x0F) shl 3) + 0x84) shl ((v shr 4) and 7)) - 0x84
            return if (v and 0x80 != 0) -s else s
        }

        /**
         * G.711 A-law: the sign bit is set for non-negative input and even bits are flipped by XOR
         * 0x55; 0 encodes to 0x80 xor 0x55 = 0xD5.
         */
        fun linearToAlaw(pcm: Int): Byte {
            val sign = if (pcm >= 0) 0x80 else 0
            val s = minOf(if (pcm >= 0) pcm else -pcm - 1, 32767)
            var exponent = 7
            while (exponent > 0 && (s and (0x80 shl exponent)) == 0) exponent--
            val encoded = if (exponent == 0) s shr 4 else (exponent shl 4) or ((s shr (exponent + 3)) and 0x0F)
            return ((sign or encoded) xor 0x55).toByte()
        }

        /**
         * Decodes to the middle of the step: 0xD5 becomes 0x80, exponent 0, so 0 comes back as +8.
         */
        fun alawToLinear(alaw: Byte): Int {
            val v = (alaw.toInt() and 0xFF) xor 0x55
            val exponent = (v shr 4) and 7
            val mantissa = (v and 0x0F) shl 4
            val s = if (exponent == 0) mantissa + 8 else (mantissa + 0x108) shl (exponent - 1)
            return if (v and 0x80 != 0) s else -s
        }
    }
}
