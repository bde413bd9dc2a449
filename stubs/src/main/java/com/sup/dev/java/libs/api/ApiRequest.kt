// Stand-in for com.sup.dev's ApiRequest/ApiResult: runs a request off the main thread and reports on the main thread.
package com.sup.dev.java.libs.api

import com.sup.dev.java.tools.ToolsThreads

class ApiResult(val text: String)

abstract class ApiRequest {

    private var completeCallback: ((ApiResult) -> Unit)? = null
    private var errorCallback: ((Exception) -> Unit)? = null
    private var finishCallback: (() -> Unit)? = null

    fun onComplete(onComplete: (ApiResult) -> Unit): ApiRequest {
        completeCallback = onComplete
        return this
    }

    fun onError(onError: (Exception) -> Unit): ApiRequest {
        errorCallback = onError
        return this
    }

    fun onFinish(onFinish: () -> Unit): ApiRequest {
        finishCallback = onFinish
        return this
    }

    /** Does the blocking work on a background thread. */
    protected abstract fun instanceResult(): ApiResult

    /** Exceptions reach onError as thrown (UnknownHostException, ExceptionHttpNotOk, the hooks' own). */
    fun send() {
        ToolsThreads.thread {
            val result = try {
                instanceResult()
            } catch (e: Exception) {
                ToolsThreads.main {
                    onError(e)
                    finishCallback?.invoke()
                }
                return@thread
            }
            ToolsThreads.main {
                try {
                    onRawResponse(result)
                } catch (e: Exception) {
                    onError(e)
                }
                finishCallback?.invoke()
            }
        }
    }

    open fun onRawResponse(result: ApiResult) {
        onResponse(result)
    }

    open fun onResponse(r: ApiResult) {
        completeCallback?.invoke(r)
    }

    open fun onError(ex: Exception) {
        errorCallback?.invoke(ex)
    }
}
