/*
 * Dispatches a single-argument callback to one of ten bodies chosen by kind, casting receiver,
 * emittedData and the argument to whatever that body needs. The bodies cover reporting a topic
 * subscription error, moving a lifecycle observer between owners, building a pointer node,
 * creating enum entries from stored protos, building an exit transition, extracting accounts from
 * batched RPC responses, mapping RPC responses to wallet results, declaring a signature, choosing
 * a size animation spec and submitting a search field. A kind paired with objects of the wrong
 * types fails with ClassCastException.
 */
package app.auth.session

import androidx.lifecycle.LifecycleOwner
import animspec.DecaySpec
import animspec.FadeSpec
import animspec.OffsetSpec
import animspec.TransitionSegment
import bridge.ObserverDisposable
import bridge.ResultCallback
import com.valtatix.android.internal.common.model.SDKError
import com.valtatix.android.internal.common.scope
import descriptorimpl.EnumEntryFactory
import descriptors.SourceElements
import deserialization.classes.ClassDataFinder
import deserialized.DeserializedAnnotations
import deserialized.DeserializedClass
import enhancement.PredefinedQualifiers
import enhancement.SignatureBuilder
import focus.FocusOwnerImpl
import jsonconfig.JsonProvider
import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.launch
import model.Topic
import names.Identifier
import navhost.HostNavController
import pointer.PointerInput
import pointer.PointerNode
import proto.EnumEntryProto
import rpc.AccountsResult
import rpc.RpcRequest
import rpcresult.RpcFailure
import rpcresult.RpcResponse
import rpcresult.RpcSuccess
import search.SearchFieldController
import search.SearchFieldState
import storagemanager.LockedStorage
import support.SerializerLookup
import textinput.PairedLambda
import textinput.ResponsesCallback
import transition.EnterSpec
import transition.ExitSpec
import transition.Transitions
import transition.VisibilityPhase
import unit.ScreenDensity
import walletresult.WalletFailure
import walletresult.WalletSuccess

// Runs one of several callbacks, selected by [kind].
class CallbackLambda(
    val kind: Int,
    val receiver: Any?,
    val emittedData: Any?,
) : Lambda<Any?>(1), (Any?) -> Any? {
    override fun invoke(arg: Any?): Any? {
        return when (kind) {
            0 -> {
                val error = arg as Throwable
                val handler = receiver as SessionApprovalHandler
                // Logs the failure, then emits it as an SDKError from a coroutine on the shared
                // scope, so this call returns without waiting for collectors of errorFlow.
                handler.logger.error("Session proposal approval subscribe error on session topic: ${emittedData as Topic} - $error")
                scope.launch {
                    handler.errorFlow.emit(SDKError(error))
                }
                Unit
            }
            1 -> {
                val controller = receiver as HostNavController
                val owner = emittedData as LifecycleOwner
                val observer = controller.lifecycleObserver
                // Re-attaching only for a different owner keeps the observer registered once; the
                // old owner, if any, is detached before the new one is stored and observed.
                if (owner != controller.lifecycleOwner) {
                    controller.lifecycleOwner?.lifecycle?.removeObserver(observer)
                    controller.lifecycleOwner = owner
                    owner.lifecycle.addObserver(observer)
                }
                ObserverDisposable()
            }
            2 -> PointerNode(arg as PointerInput, receiver as ScreenDensity, emittedData as DecaySpec)
            3 -> {
                val name = arg as Identifier
                val finder = receiver as ClassDataFinder
                // An unknown name yields null; a known name builds its enum entry with annotations
                // tied to the class and that entry's proto.
                val entryProto = (finder.entries as LinkedHashMap<*, *>).get(name) as EnumEntryProto?
                var entry: Any? = null
                if (entryProto != null) {
                    val deserializedClass = emittedData as DeserializedClass
                    val context = deserializedClass.context
                    entry = EnumEntryFactory.create(
                        context.components.storageManager,
                        deserializedClass,
                        name,
                        finder.state as LockedStorage,
                        DeserializedAnnotations(context.components.storageManager, PairedLambda(2, deserializedClass, entryProto)),
                        SourceElements.NONE,
                    )
                }
                entry
            }
            // Slide-out from receiver's OffsetSpec combined with fade-out from emittedData's
            // FadeSpec.
            4 -> Transitions.slideOutWith(receiver as OffsetSpec, null, 2)
                .combine(Transitions.fadeOutWith(emittedData as FadeSpec, 2))
            5 -> {
                val result = arg as Result<Any?>
                val callback = emittedData as ResultCallback
                val requests = receiver as List<RpcRequest>?
                var index = -1
                if (requests != null) {
                    // The response is taken from the same position as the request: with requests
                    // personal_sign then eth_requestAccounts, index is 1 and responses[1] is read.
                    index = requests.indexOfFirst { it.method == "eth_requestAccounts" }
                }
                // With no request list or no eth_requestAccounts request, the callback gets the
                // result and no payload.
                if (index == -1) {
                    callback.invoke(result, null)
                } else {
                    val responses = result.getOrNull() as List<*>?
                    val response = responses?.getOrNull(index) as RpcResponse?
                    if (response !is RpcSuccess) {
                        callback.invoke(result, null)
                    } else {
                        var payload: AccountsResult? = null
                        try {
                            val json = JsonProvider.json
                            payload = json.decode(SerializerLookup.serializerFor(json.module, AccountsResult::class), response.result) as AccountsResult
                        } catch (e: Exception) {
                            // An undecodable payload is passed on as null
                        }
                        callback.invoke(result, payload)
                    }
                }
                Unit
            }
            6 -> {
                val result = arg as Result<Any?>
                val onResponses = receiver as ResponsesCallback
                // Exactly one of the two callbacks runs, since a Result holds either a value or an
                // exception; each success becomes WalletSuccess and each failure becomes
                // WalletFailure with its code and message.
                if (result.isSuccess) {
                    onResponses.invoke((result.getOrNull() as List<*>).map { response ->
                        when (val item = response as RpcResponse) {
                            is RpcSuccess -> WalletSuccess(item.result)
                            is RpcFailure -> WalletFailure(item.code, item.message)
                            else -> throw NoWhenBranchMatchedException()
                        }
                    })
                }
                val onError = emittedData as (Throwable) -> Any?
                val error = result.exceptionOrNull()
                if (error != null) {
                    onError.invoke(error)
                }
                Unit
            }
            7 -> {
                val builder = arg as SignatureBuilder
                // Unlike kind 5 of ActionLambda, the parameter is marked nullable; the return type
                // is still non-null and not platform.
                builder.parameter(receiver as String, PredefinedQualifiers.NULLABLE)
                builder.returns(emittedData as String, PredefinedQualifiers.NOT_PLATFORM, PredefinedQualifiers.NOT_NULLABLE)
                Unit
            }
            8 -> {
                val segment = arg as TransitionSegment
                val preEnter = VisibilityPhase.PreEnter
                val visible = VisibilityPhase.Visible
                // Going from PreEnter to Visible uses the enter spec's size change and going from
                // Visible to PostExit uses the exit spec's; any other segment, or a missing size
                // change, gets the default spec.
                if (segment.isTransitioning(preEnter, visible)) {
                    (receiver as EnterSpec).data.sizeChange?.animationSpec ?: Transitions.defaultSizeSpec
                } else if (segment.isTransitioning(visible, VisibilityPhase.PostExit)) {
                    (emittedData as ExitSpec).data.sizeChange?.animationSpec ?: Transitions.defaultSizeSpec
                } else {
                    Transitions.defaultSizeSpec
                }
            }
            else -> {
                val controller = receiver as SearchFieldController
                // The text is trimmed before it is submitted, so "  abc " is submitted as "abc";
                // focus is updated only after the submit callback returns.
                controller.onSubmit.invoke((controller.state.value as SearchFieldState).text.trim().toString())
                (emittedData as FocusOwnerImpl).update(8, true, true)
                Unit
            }
        }
    }
}
