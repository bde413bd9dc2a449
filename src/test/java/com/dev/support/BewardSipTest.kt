package com.dev.support

import android.Manifest
import android.app.Activity
import android.app.Application
import android.gov.nist.javax.sip.clientauthutils.DigestServerAuthenticationHelper
import android.javax.sip.ClientTransaction
import android.javax.sip.DialogTerminatedEvent
import android.javax.sip.IOExceptionEvent
import android.javax.sip.RequestEvent
import android.javax.sip.ResponseEvent
import android.javax.sip.SipFactory
import android.javax.sip.SipListener
import android.javax.sip.TimeoutEvent
import android.javax.sip.TransactionTerminatedEvent
import android.javax.sip.header.CSeqHeader
import android.javax.sip.header.ContactHeader
import android.javax.sip.header.ExpiresHeader
import android.javax.sip.header.ProxyAuthorizationHeader
import android.javax.sip.message.Request
import android.javax.sip.message.Response
import android.os.Looper
import com.dev.media.sdp.SdpParser
import com.dev.media.utils.NetHelper
import com.dev.sip.Constants
import com.dev.sip.entities.accounts.SipAccountEntity
import com.dev.sip.exceptions.SipResponseException
import com.dev.sip.logic.call.`in`.SipInCall
import com.dev.sip.logic.requests.BaseRequestFactory
import com.dev.support.media.audio.ControllerAudio
import com.dev.support.media.video.ControllerVideo
import com.sup.dev.android.app.SupAndroid
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.time.Duration
import java.util.Properties
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Registration and incoming calls against a registrar and door station made of a few lines of JAIN-SIP. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BewardSipTest {

    /** Challenges REGISTER once (as a proxy: the server helper of JAIN-SIP speaks 407), then takes the password; calls the registered contact. */
    private class Peer : SipListener {
        val ip = NetHelper.localIpAddress
        val port = NetHelper.getFreePort()
        private val stack = SipFactory.getInstance().apply { pathName = "android.gov.nist" }
            .createSipStack(Properties().apply { setProperty("android.javax.sip.STACK_NAME", "peer$port") })
        val provider = stack.createSipProvider(stack.createListeningPoint(ip, port, "udp")).also { it.addSipListener(this) }
        private val messages = BaseRequestFactory.messageFactory
        private val headers = BaseRequestFactory.headerFactory
        private val addresses = BaseRequestFactory.addressFactory
        private val digest = DigestServerAuthenticationHelper()
        val requests = LinkedBlockingQueue<Request>()
        val responses = LinkedBlockingQueue<Response>()
        var contact: ContactHeader? = null

        override fun processRequest(e: RequestEvent) {
            val request = e.request
            requests.add(request)
            if (request.method == Request.ACK) return
            val response = when {
                request.method != Request.REGISTER -> messages.createResponse(Response.OK, request)
                request.getHeader(ProxyAuthorizationHeader.NAME) == null ->
                    messages.createResponse(Response.PROXY_AUTHENTICATION_REQUIRED, request).also { digest.generateChallenge(headers, it, "door") }
                !digest.doAuthenticatePlainTextPassword(request, PASSWORD) -> messages.createResponse(Response.FORBIDDEN, request)
                else -> messages.createResponse(Response.OK, request).also { contact = request.getHeader(ContactHeader.NAME) as ContactHeader }
            }
            (e.serverTransaction ?: provider.getNewServerTransaction(request)).sendResponse(response)
        }

        override fun processResponse(e: ResponseEvent) {
            val cseq = e.response.getHeader(CSeqHeader.NAME) as CSeqHeader
            if (e.response.statusCode == Response.OK && cseq.method == Request.INVITE) e.dialog.sendAck(e.dialog.createAck(cseq.seqNumber))
            responses.add(e.response)
        }

        fun invite(sdp: String): ClientTransaction {
            val door = addresses.createAddress("sip:door@$ip:$port")
            val request = messages.createRequest(
                contact!!.address.uri, Request.INVITE, provider.newCallId, headers.createCSeqHeader(1L, Request.INVITE),
                headers.createFromHeader(door, "door$port"), headers.createToHeader(addresses.createAddress("sip:1001@$ip"), null),
                listOf(headers.createViaHeader(ip, port, "udp", null)), headers.createMaxForwardsHeader(70)
            )
            request.addHeader(headers.createContactHeader(door))
            request.setContent(sdp, headers.createContentTypeHeader("application", "sdp"))
            return provider.getNewClientTransaction(request).also { it.sendRequest() }
        }

        fun cancel(invite: ClientTransaction) = provider.getNewClientTransaction(invite.createCancel()).sendRequest()

        fun bye(invite: ClientTransaction) = invite.dialog.sendRequest(provider.getNewClientTransaction(invite.dialog.createRequest(Request.BYE)))

        fun stop() = stack.stop()

        override fun processTimeout(e: TimeoutEvent) {}
        override fun processIOException(e: IOExceptionEvent) {}
        override fun processTransactionTerminated(e: TransactionTerminatedEvent) {}
        override fun processDialogTerminated(e: DialogTerminatedEvent) {}
    }

    private lateinit var peer: Peer
    private val events = LinkedBlockingQueue<Any>()
    private val listener = CallListener().apply {
        setOnCall { events.add(it) }
        setOnCallCancel { events.add("cancel") }
        setOnCallFinish { events.add("finish") }
    }

    @Before
    fun setUp() {
        BewardSip.init(true, 30, Constants.Transport.UDP)
        peer = Peer()
    }

    @After
    fun tearDown() = peer.stop()

    /** Waits for the next item, running what the library posts to the main thread meanwhile. */
    private fun <T> await(queue: BlockingQueue<T>): T {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            queue.poll(50, TimeUnit.MILLISECONDS)?.let { return it }
        }
        fail("nothing came")
        throw IllegalStateException()
    }

    private fun account(password: String = PASSWORD) = SipAccountEntity("1001", password, peer.ip, peer.port)

    private fun register(account: SipAccountEntity): Any {
        val result = LinkedBlockingQueue<Any>()
        BewardSip.registrate(account, listener, { result.add(it) }, error = { _, e -> result.add(e) })
        return await(result)
    }

    private fun offer(rtpPort: Int, dtmf: Boolean, videoPort: Int?) = "v=0\r\no=- 1 1 IN IP4 ${peer.ip}\r\ns=door\r\nc=IN IP4 ${peer.ip}\r\nt=0 0\r\n" +
            "m=audio $rtpPort RTP/AVP 8 0${if (dtmf) " 101\r\na=rtpmap:101 telephone-event/8000" else ""}\r\n" +
            (videoPort?.let { "m=video $it RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n" } ?: "")

    private fun ring(offer: String): Pair<ClientTransaction, SipInCall> {
        val invite = peer.invite(offer)
        // The peer's stack hands responses on from several threads: 100 and 183 may come in either order.
        val provisional = listOf(await(peer.responses), await(peer.responses)).sortedBy { it.statusCode }
        assertEquals(listOf(Response.TRYING, Response.SESSION_PROGRESS), provisional.map { it.statusCode })
        val progress = provisional[1]
        assertTrue(String(progress.rawContent).contains("a=rtpmap:8 PCMA/8000"))
        return invite to await(events) as SipInCall
    }

    private fun accept(call: SipInCall) {
        val accepted = LinkedBlockingQueue<Any>()
        call.accept({ accepted.add(true) }, { accepted.add(it) })
        assertEquals(true, await(accepted))
        val ok = await(peer.responses)
        assertEquals(Response.OK, ok.statusCode)
        assertEquals(call.localSdp, String(ok.rawContent))
    }

    @Test
    fun registersWithDigestThenAnIncomingCallRingsIsAnsweredTakesDtmfAndEndsOnBye() {
        val account = account()
        assertEquals(account, register(account))
        val registers = peer.requests.toList()
        assertEquals(2, registers.size)
        assertTrue(registers[1].getHeader(ProxyAuthorizationHeader.NAME) != null)
        assertEquals(30, (registers[1].getHeader(ExpiresHeader.NAME) as ExpiresHeader).expires)
        peer.responses.clear()

        val rtp = DatagramSocket(0, InetAddress.getByName(peer.ip)).apply { soTimeout = 3000 }
        val (invite, call) = ring(offer(rtp.localPort, true, NetHelper.getFreePort()))

        // Early video: what reaches the answered video port goes on to the player's SDP port.
        val playerSdp = LinkedBlockingQueue<String>()
        ControllerVideo.startRedirectVideo(call) { playerSdp.add(it) }
        val player = DatagramSocket(SdpParser(await(playerSdp)).parse().video!!.port).apply { soTimeout = 3000 }
        val answer = SdpParser(call.localSdp!!).parse()
        DatagramSocket().send(DatagramPacket(byteArrayOf(1, 2, 3), 3, InetAddress.getByName(answer.video!!.ip), answer.video!!.port))
        val forwarded = DatagramPacket(ByteArray(16), 16)
        player.receive(forwarded)
        assertEquals(listOf<Byte>(1, 2, 3), forwarded.data.take(forwarded.length))

        accept(call)

        val sent = LinkedBlockingQueue<Any>()
        call.sendDtmf("5", { sent.add(true) }, { _, e -> sent.add(e) })
        val packet = DatagramPacket(ByteArray(64), 64)
        do rtp.receive(packet) while (packet.data[1].toInt() and 0x7F != 101)
        assertEquals(5, packet.data[12].toInt())
        assertEquals(true, await(sent))

        peer.bye(invite)
        assertEquals("finish", await(events))
        assertEquals(Response.OK, await(peer.responses).statusCode)
        ControllerVideo.onCallEnd(call)
    }

    @Test
    fun cancelBeforeTheAnswerEndsTheCall() {
        register(account())
        peer.responses.clear()
        val (invite, _) = ring(offer(NetHelper.getFreePort(), true, null))
        peer.cancel(invite)
        assertEquals("cancel", await(events))
        assertEquals(setOf(Response.OK, Response.REQUEST_TERMINATED), setOf(await(peer.responses).statusCode, await(peer.responses).statusCode))
    }

    @Test
    fun withoutTelephoneEventDtmfGoesAsInfoAndHangingUpSendsBye() {
        val account = account()
        register(account)
        peer.responses.clear()
        val (_, call) = ring(offer(NetHelper.getFreePort(), false, null))
        accept(call)
        peer.requests.clear()

        val done = LinkedBlockingQueue<Any>()
        call.sendDtmf("#", { done.add(true) }, { _, e -> done.add(e) })
        assertEquals(true, await(done))
        assertTrue(String(peer.requests.first { it.method == Request.INFO }.rawContent).startsWith("Signal=#"))

        call.cancel({ done.add(true) }, { done.add(it) })
        assertEquals(true, await(done))
        assertTrue(peer.requests.any { it.method == Request.BYE })

        BewardSip.removeRegistration(account, { done.add(it) }, { _, e -> done.add(e) })
        assertEquals(account, await(done))
        assertEquals(0, (peer.requests.last { it.method == Request.REGISTER }.getHeader(ExpiresHeader.NAME) as ExpiresHeader).expires)
    }

    @Test
    fun theAnsweredCallCarriesG711AudioBothWaysAndReportsWhenNoneComes() {
        register(account())
        peer.responses.clear()
        val rtp = DatagramSocket(0, InetAddress.getByName(peer.ip)).apply { soTimeout = 3000 }
        val (_, call) = ring(offer(rtp.localPort, false, null))
        accept(call)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        SupAndroid.appContext = activity.application
        ControllerAudio.onCall(call, activity.window)
        val heard = LinkedBlockingQueue<ByteArray>()
        val silence = LinkedBlockingQueue<Any>()
        ControllerAudio.getCall(call)!!.setOnOutputFrame { heard.add(it!!) }
        ControllerAudio.onCallAccept(call) { silence.add(true) }

        // The microphone goes out as 20 ms PCMA frames ...
        val packet = DatagramPacket(ByteArray(512), 512)
        rtp.receive(packet)
        assertEquals(8, packet.data[1].toInt() and 0x7F)
        assertEquals(12 + 160, packet.length)
        // ... and a PCMA frame that comes in is played as 16-bit PCM (A-law 0xD5 is +8).
        val audio = SdpParser(call.localSdp!!).parse().audio!!
        val frame = byteArrayOf(0x80.toByte(), 8, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1) + ByteArray(160) { 0xD5.toByte() }
        rtp.send(DatagramPacket(frame, frame.size, InetAddress.getByName(audio.ip), audio.port))
        val pcm = await(heard)
        assertEquals(320, pcm.size)
        assertEquals(listOf<Byte>(8, 0), pcm.take(2))

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        assertEquals(true, await(silence))
        ControllerAudio.onCallEnd(call)
    }

    @Test
    fun aRefusedPasswordIsAnError() {
        val error = register(account("wrong"))
        assertEquals(Response.FORBIDDEN, (error as SipResponseException).statusCode)
    }

    companion object {
        const val PASSWORD = "secret"
    }
}
