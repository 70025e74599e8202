/*
 * Plays two roles. As a function, kind 0 links two members through NavComposeUtils, and any other
 * kind cancels the OkHttp call held in target. As an OkHttp Callback, it resumes the continuation
 * in payload with either the response or a wrapped IOException.
 */
package app.network

import app.navigation.NavComposeUtils
import app.support.MultiWordMath
import async.Continuation2
import members.Member2

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class CallbackAdapter(
    val kind: Int,
    val target: Any?,
    val payload: Any?
) : (Any?) -> Any?, Callback {
    override fun invoke(p1: Any?): Any? {
        when (this.kind) {
            0 -> {
                val second = p1 as Member2

                val utils: NavComposeUtils = this.target as NavComposeUtils

                utils.linkOverrideMember(this.payload as Member2, second)
                return Unit
            }
        }
        val cause: Throwable? = p1 as Throwable?

        runCatching { (this.target as Call).cancel() }
        return Unit
    }

    override fun onFailure(call: Call, e: IOException) {
        // Failures on a call that was already canceled are not reported. The continuation is
        // resumed only for calls still active.
        if (!call.isCanceled()) {
            val continuation = this.payload as Continuation2
            continuation.resumeWith(MultiWordMath.wrapFailure(e))
        }

    }

    override fun onResponse(call: Call, response: Response) {
        val continuation: Continuation2 = this.payload as Continuation2

        continuation.resumeWith(response)
    }

}
