/*
 * Packs many unrelated one-argument callbacks into a single Function1 class. The constructor
 * stores a target object and an integer kind, and invoke casts the target and the argument to the
 * types that kind expects before acting. The kinds cover key-event forwarding, class and
 * type-parameter resolution, color transfer, data-store shutdown, date selection, module
 * registration, SQL binding, navigation entry rebuilding, drawing and error reporting. Kinds share
 * no state beyond their own target, so a kind paired with the wrong target type fails with a
 * ClassCastException only when invoked. Kind 0 starts an SdkErrorEmitter coroutine on the common
 * scope to publish an error to the handler's event flow.
 */
package app.auth.session

import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.compose.runtime.p1_2
import annotations.ContextAnnotations
import collections2.ScatterCollection
import colorspace.RgbSpace
import com.valtatix.android.internal.common.scope
import context.ResolveContext
import datepicker.DateState
import datepicker.DateStateImpl
import definitions.Definition
import definitions.DefinitionBinding
import definitions.Kind
import descriptors.DeclarationKind
import descriptors.DeclarationRef
import descriptorutil.KindChecks
import di.ModuleRef
import drawing.DrawScopeRef
import entities.EntityRecord
import factories.SingleFactory
import input.InputEvent
import java.util.ArrayList
import java.util.LinkedHashMap
import javamodel.JavaTypeParam
import kotlin.collections.CollectionsKt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import keys.IndexKeys
import layer.GraphicsLayerRef
import lazyvalue.LazyHandle
import loaders.LazyClassScope
import loaders.LazyTypeParameter
import modifiers.KeyInputNode
import names.NameRef
import nav.BackStackItem
import nav.EntryFactory
import nav.NavigationExtras
import nav.NavigatorRef
import network.CallHandle
import node.NodeKey
import node.NodeScope
import numbers.Clamp
import platform.LayerOwner
import providers.ContextDefinition
import records.SessionRecord
import registry.ScopeRegistry
import resolution.Components
import resolution.TypeParamResolver
import screens.ScreenModel
import sql.StatementBinder
import storage.DataStoreImpl
import storage.FinalState
import storage.StorageConnection
import storage.StorageConnectionImpl
import util.CollectionHelpers

/**
 * target is the receiver for the selected behavior, and kind picks the branch in invoke. Values 0
 * through 17 have dedicated branches, and every other value falls to the call-cancelling branch.
 */
class CallbackDispatcher(@JvmField val target: Any?, @JvmField val kind: Int) : Function1<Any?, Any?> {

    /**
     * Builds a kind 4 dispatcher over a navigator; the extras argument is not used.
     */
    constructor(navigator: NavigatorRef, extras: NavigationExtras) : this(navigator, 4)

    // Each kind is a separate callback bound to its own target object
    @Suppress("UNCHECKED_CAST")
    public override fun invoke(v: Any?): Any? {
        when (kind) {
            16 -> {
                val event = v as InputEvent
                val node = target as KeyInputNode
                // The node's result is cast to Boolean?, so a handler returning anything other
                // than a Boolean or null throws here.
                return (node.onEvent as Function1<Any?, Any?>).invoke(event) as Boolean?
            }
            15 -> {
                // Returning "(this)" when the element is the collection itself keeps a
                // self-containing collection from recursing while it renders itself.
                return if (v === (target as ScatterCollection)) "(this)" else v.toString()
            }
            14 -> {
                val classId = v as NameRef
                val allClassesCreatedOnTheFly = ArrayList<Any?>()
                val scope = target as LazyClassScope

                val found = scope.classLookup.invoke(classId)
                // A null lookup result adds nothing, so the list holds only what collectExtra
                // contributes in that case.
                CollectionHelpers.addIfNotNull(allClassesCreatedOnTheFly, found)
                scope.collectExtra(allClassesCreatedOnTheFly, classId)
                // Owners that are annotation classes skip the components' enhancer, while all
                // other owners have their collected classes enhanced first.
                val list = if (KindChecks.isKind(scope.ownerDescriptor(), DeclarationKind.ANNOTATION_CLASS)) CollectionsKt.o0(
                    allClassesCreatedOnTheFly
                ) else {
                    val context = scope.context
                    CollectionsKt.o0(
                        (context.components as Components).enhancer.enhance(context, allClassesCreatedOnTheFly)
                    )
                }
                return list
            }
            13 -> {
                val parameter = v as JavaTypeParam
                val resolver = target as TypeParamResolver
                // A parameter missing from the resolver's index map yields null instead of a
                // descriptor.
                val index = (resolver.indices as LinkedHashMap<*, *>)[parameter] as Int?
                val invoke = if (index == null) null else {
                    val outer = resolver.context as ResolveContext
                    val owner = resolver.owner as DeclarationRef
                    val components = outer.components as Components
                    val delegate = outer.delegate
                    // The new context reuses the outer components and delegate, but adds this
                    // resolver and the owner's annotations.
                    val context = ContextAnnotations.withAnnotations(
                        ResolveContext(components, resolver, delegate as LazyHandle),
                        owner.getAnnotations()
                    )
                    // The descriptor index is the resolver's base index plus the parameter's
                    // position, so base 2 and position 1 give index 3.
                    val lazyJavaTypeParameterDescriptor = LazyTypeParameter(
                        context, parameter, resolver.baseIndex + index, owner
                    )
                    lazyJavaTypeParameterDescriptor
                }
                return invoke
            }
            12 -> {
                val it = v as Number
                val space = target as RgbSpace
                // The transfer function runs before the space's min and max are applied, so the
                // bounds limit the transferred output, not the raw input.
                val transfer = space.transferFunction.transform(it.toDouble())
                return Clamp.clamp(transfer, space.min, space.max)
            }
            11 -> {
                val it = v as Throwable?
                val store = target as DataStoreImpl
                val connection = store.connectionLazy
                if (it != null) {
                    // A failure is recorded as the store's final state before the connection is
                    // closed.
                    store.state.update(FinalState(it))
                }
                // Close the connection only if the lazy was already initialized, so a connection
                // is never created just to be closed.
                if (connection.isInitialized()) {
                    val value = connection.getValue() as StorageConnection as StorageConnectionImpl
                    value.close()
                }
                return Unit
            }
            10 -> {
                val it = v as Long?
                val state = target as DateState as DateStateImpl
                val selection = state.selectedDate
                val range = state.yearRange
                // A null millis value clears the selection.
                if (it != null) {
                    val day = state.calendar.dateFromMillis(it)
                    val year = day.year
                    // The year is checked before the selection changes, so a date in 1899 with
                    // range 1900..2100 throws and leaves the old selection in place.
                    if (year !in range) {
                        throw IllegalArgumentException("The provided date's year (" + year + ") is out of the years range of " + range + ".")
                    }
                    (selection as p1_2).setValue(day)
                } else {
                    (selection as p1_2).setValue(null)
                }
                return Unit
            }
            9 -> {
                val module = v as ModuleRef
                val context = target as Context
                val definition = ContextDefinition(context, 0)
                val qualifier = ScopeRegistry.rootQualifier
                val singleton = Kind.Singleton
                val secondaryTypes = emptyList<Any?>()
                val kClass = Application::class
                // Registers the given context as a singleton Application definition under the root
                // qualifier, with no extra secondary types at first.
                val bean = Definition(
                    qualifier,
                    kClass,
                    null,
                    definition,
                    singleton,
                    secondaryTypes
                )
                val factory = SingleFactory(bean)
                module.addFactory(factory)
                DefinitionBinding(module, factory)
                val contextClass = Context::class
                val mutableList = CollectionsKt.b0(
                    contextClass, bean.secondaryTypes
                )
                bean.secondaryTypes = mutableList
                // The module's mappings get a Context key under the root qualifier pointing at the
                // same factory as the Application definition.
                val mapping = IndexKeys.indexKey(
                    contextClass, null, qualifier
                )
                module.mappings.put(mapping, factory)
                return Unit
            }
            8 -> {
                val it = v as StatementBinder
                val record = target as EntityRecord
                // Binds the entity id to parameter index 0.
                it.bindValue(0, record.id)
                return Unit
            }
            7 -> {
                val it = v as StatementBinder
                val record = target as SessionRecord
                // Binds the session key as text to parameter index 0.
                it.bindText(0, record.key)
                return Unit
            }
            6 -> {
                val it = v as Throwable
                val model = target as ScreenModel
                // localizedMessage can be null for a throwable without a message, and that null is
                // passed on unchanged; the full throwable is logged afterward.
                model.showError(it.localizedMessage)
                model.logger.error(it)
                return Unit
            }
            5 -> {
                val it = v as StatementBinder
                val record = target as SessionRecord
                it.bindText(0, record.key)
                return Unit
            }
            4 -> {
                val it = v as BackStackItem
                val navigator = target as NavigatorRef
                val destination = it.destination
                if (destination != null) {
                    it.arguments()
                    // The destination is resolved again through the navigator. If it resolves to
                    // itself, the entry is returned unchanged. Otherwise a new entry is built from
                    // the host's owner, state and store, using the original arguments merged into
                    // the resolved node.
                    val findNode = navigator.resolveDestination(destination)
                    if (findNode != null) {
                        if (findNode == destination) return it
                        val state = navigator.state()
                        val bundle = findNode.mergeArguments(it.arguments())
                        val host = state.host
                        return EntryFactory.create(
                            host.owner, findNode, bundle, host.hostState(), host.store
                        )
                    }
                }
                // An entry with no destination, or one the navigator cannot resolve, maps to null.
                return null
            }
            3 -> {
                val it = v as String
                val bundle = target as Bundle
                // True only for keys the bundle does not yet contain.
                return !bundle.containsKey(it)
            }
            2 -> {
                val it = v as DrawScopeRef
                val owner = target as LayerOwner
                val canvas = it.drawContext().canvas()
                val invoke = owner.drawBlock as Function2<Any?, Any?, Any?>?
                if (invoke != null) {
                    invoke.invoke(canvas, it.drawContext().layer as GraphicsLayerRef)
                }
                return Unit
            }
            1 -> {
                val it = v as NodeScope
                val key = target as NodeKey
                return it.lookup(key.key)
            }
            0 -> {
                val it = v as Throwable
                val handler = target as AuthSessionHandler
                // Returns as soon as the coroutine is launched, so the error reaches the handler's
                // event flow asynchronously.
                scope.launch(
                    block = SdkErrorEmitter(handler, it, null) as suspend CoroutineScope.() -> Unit
                )
                return Unit
            }
            17 -> {
                // Ignores the argument and hands back the stored target.
                return target
            }
            else -> {
                val it = v as Throwable?
                val call = target as CallHandle
                // Every unlisted kind cancels the stored call, and the possibly-null argument is
                // ignored.
                call.cancel()
                return Unit
            }
        }
    }
}
