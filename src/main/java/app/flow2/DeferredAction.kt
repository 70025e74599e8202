/*
 * Runs one deferred action chosen by kind, casting receiver and payload to the types that branch
 * needs. Most branches return Unit. Branch 1 returns j0_2.e over the map keys and the scope names.
 * Branch 4 returns typeResolver.withAnnotations for the lazy type and the target's annotations.
 */
package app.flow2

import kotlinx.coroutines.launch

class DeferredAction(private val kind: Int, private val receiver: Any, private val payload: Any) : kotlin.jvm.internal.Lambda<Any?>(0), kotlin.jvm.functions.Function0<Any?> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? {
        when (kind) {
            // The text is reset before the holder's state is set to ResetState.
            0 -> { (payload as app.flow2.TextValue).reset(); ((receiver as app.state.StateHolder).state as androidx.compose.runtime.p1_2).value = app.state.ResetState.INSTANCE; return kotlin.Unit }
            1 -> return kotlin.collections.j0_2.e((receiver as app.core.store.KeyedMap).map.keys, (payload as app.core.store.ScopeHolder).scopeNames() as Iterable<*>)
            2 -> { (receiver as kotlinx.coroutines.CoroutineScope).launch(block = app.sign.di.ActiveSessionTask(payload as app.active.ActiveSession, null)); return kotlin.Unit }
            3 -> { (receiver as app.storage.SecretDao).store.delete((payload as app.topics.Topic).value); return kotlin.Unit }
            4 -> { val h = receiver as app.core.parser.AnnotationHolder; return (h.context as app.reflect.Context).typeResolver.withAnnotations((h.lazyType as app.base.LazyValue).value as app.reflect.types.Type, (payload as app.reflect.descriptors.AnnotatedTarget).annotations) }
            else -> {
                val g = receiver as app.sign.session.SessionCleaner; g.logger.log("Session delete received on topic: ${(payload as com.valtatix.android.internal.common.model.WCRequest).topic} - unsubscribe success")
                // Failures from removeKeys are logged, not rethrown, so the branch still returns
                // Unit even though the success message was already logged above.
                try { g.keyStore.removeKeys((payload as com.valtatix.android.internal.common.model.WCRequest).topic.a) } catch (e: Exception) { g.logger.error("Remove keys exception:$e") }
                return kotlin.Unit
            }
        }
    }
}
