/*
 * Adopts the parent scope's coroutine context and holds the view and input service. awaitScope
 * wraps the request in an initializer and runs a SessionScopeBlock inside coroutineScope, handing
 * it the shared job reference.
 */
package app.dispatch

import android.view.View
import inputmethod.InputMethodRequest
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import session.SessionScopeBlock
import textinput.InputService

/** A coroutine scope bound to a view that runs one input session at a time. */
class ViewCoroutineScope(
    val view: View,
    val callback: InputService,
    val parentScope: CoroutineScope,
) : CoroutineScope {

    override val coroutineContext: CoroutineContext
        get() = parentScope.coroutineContext

    /**
     * Starts as null and is passed to every session block this scope runs.
     */
    val job = AtomicReference<Any?>(null)

    /**
     * The Nothing return type means the call never completes normally and ends only by throwing.
     */
    suspend fun awaitScope(request: InputMethodRequest): Nothing {
        val initializer = SessionInitializer(0, request, this)
        coroutineScope(
            block = SessionScopeBlock(
                initializer,
                job,
                SessionBody(this, null),
                null
            )
        )
    }
}
