/*
 * Forwards the captured retry state, callback and enabled flag to RetryContent.render, together
 * with the composer it is called with and a change value derived from `flags`.
 */
package app.flow2

import androidx.compose.runtime.B_2
import androidx.compose.runtime.m
import kotlin.jvm.internal.Lambda
import retry.RetryState
import retryui.RetryContent

class RetryContentLambda(val state: RetryState, val onRetry: () -> Unit, val enabled: Boolean, val flags: Int) :
    Lambda<Unit>(2), Function2<Any?, Any?, Unit> {
    override fun invoke(composerParam: Any?, changedParam: Any?) {
        val composer = composerParam as m
        (changedParam as Number).toInt()
        // `flags` has its lowest bit forced on (4 becomes 5) and is passed through B_2.z; the
        // incoming changed value does not affect what reaches render.
        val changed = B_2.z(flags or 1)
        RetryContent.render(state, onRetry, enabled, composer, changed)
    }
}
