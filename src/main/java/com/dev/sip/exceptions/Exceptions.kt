package com.dev.sip.exceptions

class InternalServerErrorException : Exception("500 Internal Server Error")

class TimeoutResponseServerException : Exception("No response from the server")

/** A final SIP response that is not a success. */
class SipResponseException(val statusCode: Int, reason: String?) : Exception("$statusCode $reason")
