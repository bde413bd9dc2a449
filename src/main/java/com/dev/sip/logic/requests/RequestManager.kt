package com.dev.sip.logic.requests

import android.javax.sip.RequestEvent
import android.javax.sip.ResponseEvent
import android.javax.sip.TimeoutEvent
import android.javax.sip.message.Message

/**
 * One handler of SIP traffic. Every stack hands each request, response and timeout to all
 * registered managers; each takes only what isNeedToHandleMessage accepts.
 */
abstract class RequestManager {

    abstract fun processRequest(requestEvent: RequestEvent)

    abstract fun processResponse(responseEvent: ResponseEvent)

    abstract fun processTimeout(timeoutEvent: TimeoutEvent)

    abstract fun isNeedToHandleMessage(message: Message): Boolean

    companion object {
        val managers = java.util.concurrent.CopyOnWriteArrayList<RequestManager>()
    }
}
