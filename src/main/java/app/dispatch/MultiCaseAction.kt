/*
 * Packs eleven unrelated no-argument actions into one class: kind picks a branch, and first and
 * second carry the two values that branch needs. Both are cast only when invoke runs, so the wrong
 * types for a kind throw ClassCastException at call time, not at construction. Kinds 0 to 9 have
 * their own branches, and any other value falls into the session-cleanup branch. Branches return
 * either a computed value or Unit.
 */
package app.dispatch

import android.view.KeyEvent
import annotations.EntryFormatter
import builtins.BuiltInsSettings
import builtins.PlatformBuiltIns
import builtinsbase.BuiltInsBase
import cleanup.SessionCleanup
import com.valtatix.android.internal.common.modal.data.model.Wallet
import descriptors.ClassMemberScope
import focus.FocusController
import focus.FocusInfo
import ime.ImeActionValue
import ime.ImeSettings
import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import lazyinit.LazyBinding
import nodes.SettingsFactoryLambda
import records.TopicRecord
import resolution.ResolutionContext
import resolvers.Components
import routing.RouteTarget
import storage.Storage
import synthetic.CompositeSyntheticProvider
import synthetic.SyntheticMembersProvider
import tasks.PanelLaunchTask
import textinput.InputController
import uistate.PanelState

/** No-argument function whose behaviour is chosen by [kind]. */
class MultiCaseAction(
    @JvmField val kind: Int,
    @JvmField val first: Any?,
    @JvmField val second: Any?,
) : Lambda<Any?>(0), () -> Any? {
    /**
     * Fixes kind at 8, the branch that applies the given function to the wallet and discards its
     * result.
     */
    constructor(function: (Wallet) -> Any?, wallet: Wallet) : this(8, function, wallet)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? {
        when (this.kind) {
            0 -> {
                return KeyEventHost.dispatchKey(this.first as KeyEventHost, this.second as KeyEvent)
            }
            1 -> {
                // Wraps the raw action code in ImeActionValue before passing it on; the branch
                // then returns true whatever the callback does.
                val onAction = (this.first as InputController).onAction
                val actionCode = (this.second as ImeSettings).actionCode
                onAction.invoke(ImeActionValue(actionCode))
                return true
            }
            2 -> {
                val scope = this.first as CoroutineScope
                val panelState = this.second as PanelState
                // Returns the launched Job, so the caller can cancel the panel task.
                return scope.launch(block = PanelLaunchTask(panelState, null) as suspend CoroutineScope.() -> Unit)
            }
            3 -> {
                val binding = this.first as LazyBinding
                val target = this.second as RouteTarget
                // Resolves at most once: after the binding's value is non-null, later calls leave
                // it untouched.
                if (binding.value == null) {
                    binding.value = binding.resolve(target)
                }
                return Unit
            }
            4 -> {
                val annotationClass = this.first as Class<*>
                val values = this.second as Map<*, *>
                val builder = StringBuilder()
                builder.append('@')
                builder.append(annotationClass.canonicalName)
                // The entries appear in the map's iteration order, each formatted by
                // EntryFormatter. An empty map still gets the parentheses, so a class whose
                // canonical name is pkg.Foo gives "@pkg.Foo()". A null canonical name, as for
                // anonymous classes, is appended as the text null.
                values.entries.joinTo(builder, ", ", "(", ")", transform = EntryFormatter.INSTANCE)
                return builder.toString()
            }
            5 -> {
                val base: BuiltInsBase = this.first as PlatformBuiltIns
                val module = base.builtInsModule
                val storage = this.second as Storage
                // The settings factory is built over the same base object whose module was read
                // above.
                val factory = SettingsFactoryLambda(base, 16)
                return BuiltInsSettings(module, storage, factory)
            }
            6 -> {
                (this.first as FocusController).onFocusInfo.invoke(this.second as FocusInfo)
                return Unit
            }
            7 -> {
                val context = this.first as ResolutionContext
                val scope = this.second as ClassMemberScope
                val provider: SyntheticMembersProvider = (context.components as Components).syntheticMembers
                val owner = scope.owner
                // The names from the composite provider for the scope's owner are copied into a
                // List before they are returned.
                return (provider as CompositeSyntheticProvider).namesFor(context, owner).toList()
            }
            8 -> {
                (this.first as (Wallet) -> Any?).invoke(this.second as Wallet)
                return Unit
            }
            9 -> {
                (this.first as Channel<Any?>).trySend(this.second)
                return Unit
            }
            else -> {
                val cleanup = this.first as SessionCleanup
                val record = this.second as TopicRecord
                // Deletion comes before key removal. If delete throws, removeKeys is skipped, and
                // any failure is logged instead of rethrown, so the action always returns Unit.
                val failure = runCatching {
                    cleanup.storage.delete(record)
                    cleanup.keyStore.removeKeys(record.topic)
                }.exceptionOrNull()
                if (failure != null) {
                    cleanup.logger.error(failure)
                }
                return Unit
            }
        }
    }
}
