package com.dev.sip.utils

import android.javax.sip.SipFactory
import android.javax.sip.message.Request
import com.dev.sip.calls.ControllerCalls
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class HeadersUtilsTest {

    private val messages = SipFactory.getInstance().apply { pathName = "android.gov.nist" }.createMessageFactory()

    private fun register(cseq: Int = 1, branch: String = "z9hG4bK-1") = messages.createRequest(
        "REGISTER sip:127.0.0.1 SIP/2.0\r\n" +
            "Via: SIP/2.0/UDP 127.0.0.1:5070;branch=$branch\r\n" +
            "From: <sip:100@127.0.0.1>;tag=from1\r\n" +
            "To: <sip:100@127.0.0.1>\r\n" +
            "Call-ID: call-1@127.0.0.1\r\n" +
            "CSeq: $cseq REGISTER\r\n" +
            "Contact: <sip:100@127.0.0.1:5070>\r\n" +
            "Max-Forwards: 70\r\n" +
            "Content-Length: 0\r\n\r\n"
    )

    @Test
    fun expiresComeFromTheExpiresHeaderOrTheMatchingContactBinding() {
        val request = register()
        val withHeader = messages.createResponse(200, request).apply {
            setHeader(SipFactory.getInstance().createHeaderFactory().createExpiresHeader(120))
        }
        assertEquals(120, HeadersUtils.getExpires(request, withHeader))

        val bindings = messages.createResponse(messages.createResponse(200, request).toString()
            .replace("Content-Length", "Contact: <sip:100@127.0.0.2:5070>;expires=30,<sip:100@127.0.0.1:5070>;expires=90\r\nContent-Length"))
        assertEquals(90, HeadersUtils.getExpires(request, bindings))

        assertEquals(-1, HeadersUtils.getExpires(request, messages.createResponse(200, request)))
        assertEquals(-1, HeadersUtils.getExpires(null, withHeader))
    }

    @Test
    fun aResponseIsInTheDialogOfItsRequestOnlyWithTheSameBranchCSeqCallIdAndTag() {
        val request = register()
        val response = messages.createResponse(401, request)
        assertTrue(HeadersUtils.isFromSameDialog(request, response))
        assertFalse(HeadersUtils.isFromSameDialog(register(cseq = 2), response))
        assertFalse(HeadersUtils.isFromSameDialog(register(branch = "z9hG4bK-2"), response))
        assertFalse(HeadersUtils.isFromSameDialog(request, null))
        assertEquals(Request.REGISTER, (response.getHeader("CSeq") as android.javax.sip.header.CSeqHeader).method)
        assertEquals("100@127.0.0.1", HeadersUtils.getAddressUriWithoutPrefix(request.getHeader("From") as android.javax.sip.header.FromHeader))
    }

    @Test
    fun theCallersNameIsTheFromDisplayNameOrElseItsUserPart() {
        assertEquals("100", ControllerCalls.getSipSubscriber(register()).name)
        val named = messages.createRequest(register().toString().replace("From: <sip", "From: \"Gate\" <sip"))
        assertEquals("Gate", ControllerCalls.getSipSubscriber(named).name)
    }
}
