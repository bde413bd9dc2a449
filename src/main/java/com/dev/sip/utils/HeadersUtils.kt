/*
 * Reads SIP headers from Message objects: it compares two messages header by header, extracts
 * Call-ID, tags, address URIs, the body and the CSeq number, and works out an expiry value.
 * isFromSameDialog chains the four comparison methods with short-circuit &&, so later comparisons
 * run only while earlier ones match. The comparisons return false for a null message, but a
 * missing header makes the !! and casts throw instead of giving false. The object holds no state.
 */
package com.dev.sip.utils

import android.javax.sip.header.CSeqHeader
import android.javax.sip.header.CallIdHeader
import android.javax.sip.header.ContactHeader
import android.javax.sip.header.FromHeader
import android.javax.sip.header.Header
import android.javax.sip.header.HeaderAddress
import android.javax.sip.header.ToHeader
import android.javax.sip.header.ViaHeader
import android.javax.sip.message.Message

object HeadersUtils {
    /**
     * RFC 3261 section 12 -> dialogs
     * Compares Via branch, CSeq, Call-ID and From tag of both messages.
     */
    fun isFromSameDialog(message1: Message?, message2: Message?): Boolean {
        return (areBranchesEquals(message1, message2) && isCseqEquals(message1, message2) && isCallIdEquals(message1, message2)
            && isFromTagsEquals(message1, message2))
    }

    /**
     * Compares the branch parameter of the Via headers.
     */
    fun areBranchesEquals(message1: Message?, message2: Message?): Boolean {
        if (message1 == null || message2 == null) return false

        // A message without a Via header throws here rather than returning false.
        val branch = ((message1.getHeader("Via") as ViaHeader?)!!).getBranch()
        val branch2 = ((message2.getHeader("Via") as ViaHeader?)!!).getBranch()

        // A null branch on the first message gives false, even when both branches are null.
        return (branch != null && branch == branch2)
    }

    /**
     * RFC 3261 section 8.1.1.5 -> compares CSeq method and sequence number
     */
    fun isCseqEquals(message1: Message?, message2: Message?): Boolean {
        if (message1 == null || message2 == null) return false

        val msgCseq1 = (message1.getHeader("CSeq") as CSeqHeader?)!!
        val msgCseq2 = (message2.getHeader("CSeq") as CSeqHeader?)!!

        val method1 = msgCseq1.getMethod()
        val method2 = msgCseq2.getMethod()

        // Both the method and the number must match: INVITE 1 against ACK 1 gives false.
        return (method1 != null && method1 == method2) && (msgCseq1.getSeqNumber() == msgCseq2.getSeqNumber())
    }

    /**
     * RFC 3261 section 8.1.1.3 -> compares the tags of the From headers
     */
    fun isFromTagsEquals(message1: Message?, message2: Message?): Boolean {
        if (message1 == null || message2 == null) return false

        // The header is passed untyped because getTag does the type check itself.
        val tag1 = getTag((message1.getHeader("From")!!))
        val tag2 = getTag((message2.getHeader("From")!!))
        return tag1 != null && tag1 == tag2
    }

    /**
     * RFC 3261 section 8.1.1.4 -> MUST
     */
    fun isCallIdEquals(message1: Message?, message2: Message?): Boolean {
        if (message1 == null || message2 == null) return false

        val callId = getCallId(message1)
        val callId2 = getCallId(message2)

        return (callId != null && callId == callId2)
    }

    fun getCallId(message: Message): String {
        return (message.getHeader("Call-ID") as CallIdHeader).callId
    }

    /**
     * Only To and From headers give a tag. Any other header gives null, which the comparisons
     * treat as a mismatch.
     */
    fun getTag(header: Header): String? {
        if (header is ToHeader) return header.getTag()
        if (header is FromHeader) return header.getTag()
        return null
    }

    fun getDisplayName(header: HeaderAddress): String? {
        return (header.getAddress()!!).getDisplayName()
    }

    fun getAddressUri(header: HeaderAddress): String {
        return header.getAddress()!!.getURI().toString()
    }

    fun getAddressUriWithoutPrefix(header: HeaderAddress): String {
        // Every "sip:" in the text is removed, not only a leading one: "sip:alice@host" becomes
        // "alice@host".
        return getAddressUri(header).replace("sip:".toRegex(), "").trim()
    }

    /**
     * Returns -1 when no expiry can be found. The response's Expires header comes first; otherwise
     * the expires parameter is parsed out of the response's raw Contact line.
     */
    fun getExpires(request: Message?, response: Message?): Int {
        if (request == null || response == null) return -1

        var expires = if (response.getExpires() == null) -1 else response.getExpires()!!.expires
        if (expires != -1) return expires

        // no valid expire header, getting it manually from contact header...
        val contactHeader = request.getHeader("Contact") as ContactHeader
        var contact: String? = null
        // Splits the serialized response into lines. Only the first line that starts exactly with
        // "Contact:" is used.
        val list: Array<String> = response.toString().split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        for (s in list) {
            if (s.startsWith("Contact:")) {
                contact = s
                break
            }
        }

        if (contact == null) return -1

        // Drops the trailing carriage return left by CRLF line endings.
        if (contact.last() == '\r') contact = contact.substring(0, contact.length - 1)
        // Takes the text after "Contact: " and splits it on commas into single contacts, e.g.
        // "Contact: <sip:a@h>;expires=60" gives one entry.
        val contactParameters = contact.split("Contact: ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[1].split(",".toRegex())
            .dropLastWhile { it.isEmpty() }.toTypedArray()
        var goodContact: String? = null

        if (contactParameters == null) return -1

        // With several contacts, the first one containing the request's Contact address is chosen.
        // A single contact is used as it is.
        if (contactParameters.size > 1) {
            for (s in contactParameters) {
                if (s.contains(contactHeader.address.toString())) {
                    goodContact = s
                    break
                }
            }
        } else {
            goodContact = contactParameters[0]
        }

        if (goodContact == null) return -1

        // Splits the chosen contact into its ";" parameters, e.g. "<sip:a@h>;expires=60" gives
        // "<sip:a@h>" and "expires=60".
        val gcontactParameters: Array<String> = goodContact.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        if (gcontactParameters.isEmpty()) return -1

        var expireToken: String? = null
        for (s in gcontactParameters) {
            if (s.startsWith("expires=")) {
                expireToken = s
                break
            }
        }

        if (expireToken == null) return -1

        try {
            // "expires=60" gives 60. A value that is not a number falls back to -1.
            expires = expireToken.split("=".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[1].toInt()
        } catch (e: NumberFormatException) {
            e.printStackTrace()
            expires = -1
        }

        return expires
    }

    fun getSdp(message: Message): String? {
        val sdpData = message.getRawContent()

        // Decodes the body as UTF-8, or returns null when the message has no body.
        return if (sdpData == null) null else String(sdpData, Charsets.UTF_8)
    }

    fun getCseqNumber(message: Message): Long {
        // A message without a CSeq header throws here.
        val header = (message.getHeader("CSeq") as CSeqHeader?)!!

        return header.getSeqNumber()
    }
}
