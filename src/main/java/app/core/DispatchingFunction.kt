/*
 * Runs one of many unrelated zero-argument tasks, picked by the integer kind, on a single stored
 * payload object. Each branch casts the payload to the type it needs, so a payload that doesn't
 * match its kind fails with a ClassCastException the moment the branch runs. The work covers
 * laying out a placeable, building query-parameter regexes from a deep-link pattern, preparing a
 * cache directory, and resolving an animated value. It also covers resetting wallet navigation,
 * collecting scope descriptors and filling reflective call arguments. Nothing is shared between
 * calls except the two constructor values.
 */
package app.core

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import calls.BoundCaller
import com.valtatix.android.pulse.model.properties.Props
import components.CancelListener
import app.compose.layout.LayoutGroup
import descriptors.MemberDescriptor
import helpers.Helpers
import imaging.BitmapConfigs
import animation.AnimatedState
import javatypes.TypeLookup
import jvmtypes.TypeMapping
import layout.Placeable
import layout.PlacementScope
import lazyscopes.ClassMemberScope
import lazyscopes.DeclarationScope
import lazyscopes.PackageMemberScope
import loading.Loaders
import lookup.LookupLocation
import model.HeldValue
import navigation.DeepLinkPattern
import navigation.ParamQuery
import paging.LoadAction
import platform.OwnerView
import reflection.MemberReference
import reflection.PropertyGetter
import reflection.PropertyRef
import reflection.ReflectCallable
import reflection.ReflectContainer
import reflection.ReflectParameter
import reflection.ReflectType
import reflection.ReflectUtils
import routes.Route
import runtime.RuntimeClass
import scopes.KindFilter
import scopes.MemberScope
import scopes.NameFilters
import scopes.ScopeWrapper
import storage.StorageHandle
import text.StringJoin
import typechecks.TypeChecks
import types.TypeProjection
import unit.IntOffsets
import wallets.WalletNavigator
import wallets.WalletPage

import java.lang.reflect.Type
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.regex.Pattern

import kotlin.collections.CollectionsKt
import kotlin.jvm.internal.Lambda

/**
 * A [Function0] whose work is chosen by [kind]; [payload] is the object that branch acts on.
 */
class DispatchingFunction(val payload: Any?, val kind: Int) : Lambda<Any?>(0), Function0<Any?> {

    /**
     * Wraps another function as kind 18. The cast fails unless it is a Lambda, and the else branch
     * then invokes it and returns Unit, dropping its result.
     */
    constructor(function: Function0<*>) : this(function as Lambda<*>, 18)

    override fun invoke(): Any? {
        return when (kind) {
            0 -> {
                val placement = payload as PlacementTask
                val delegate = placement.delegate
                val parent = delegate.placeable().parent
                // Prefers the parent placeable's placement scope. It falls back to the owner view
                // found for the delegate's node only when there is no parent.
                val scope = parent?.placementScope ?: (Owners.requireOwner(delegate.node) as OwnerView).placementScope
                val layerBlock = placement.layerBlock
                // Both branches place the same placeable at the task position shifted by its
                // apparentOffset. They differ only in whether the layer block is passed to
                // placeAt.
                if (layerBlock == null) {
                    val placeable: Placeable = delegate.placeable()
                    val position = placement.position
                    val zIndex = placement.zIndex
                    PlacementScope.prepare(scope, placeable)
                    placeable.placeAt(IntOffsets.add(position, placeable.apparentOffset), zIndex, null)
                } else {
                    val placeable: Placeable = delegate.placeable()
                    val position = placement.position
                    val zIndex = placement.zIndex
                    PlacementScope.prepare(scope, placeable)
                    placeable.placeAt(IntOffsets.add(position, placeable.apparentOffset), zIndex, layerBlock)
                }
                Unit
            }
            1 -> (payload as TypeProjection).type()
            2 -> {
                val link = payload as DeepLinkPattern
                val uriPattern = link.uriPattern
                // Keeps query parameter names in URI order, each mapped to the argument names and
                // regex for its value. The map stays empty when the pattern has no query
                // parameters.
                val map = LinkedHashMap<Any?, Any?>()
                if (link.hasQueryParams.value as Boolean) {
                    val uri = Uri.parse(uriPattern)
                    for (paramName in uri.queryParameterNames) {
                        val builder = StringBuilder()
                        val queryParameters = uri.getQueryParameters(paramName)
                        // A parameter that appears more than once is rejected outright, not
                        // merged.
                        if (queryParameters.size > 1) {
                            val message = StringJoin.concat("Query parameter ", paramName, " must only be present once in ", uriPattern, ". To support repeated query parameters, use an array type for your argument and the pattern provided in your URI will be used to parse each query parameter instance.")
                            throw java.lang.IllegalArgumentException(message.toString())
                        }
                        var queryParam = queryParameters.firstOrNull()
                        // A parameter written without a value uses its own name as the text to
                        // match and marks the pattern as having such a parameter.
                        if (queryParam == null) {
                            link.hasParamWithoutValue = true
                            queryParam = paramName
                        }
                        val matcher = DeepLinkPattern.ARGUMENT_PATTERN.matcher(queryParam)
                        val tagGroup = ParamQuery()
                        var end = 0
                        // Each placeholder match adds its captured name and quotes the literal
                        // text before it. The placeholder itself becomes a lazy optional group, so
                        // literal a, a placeholder, then literal b gives \Qa\E(.+?)?\Qb\E.
                        while (matcher.find()) {
                            val name = matcher.group(1) as String
                            tagGroup.argumentNames.add(name)
                            val literal = queryParam.substring(end, matcher.start())
                            builder.append(Pattern.quote(literal))
                            builder.append("(.+?)?")
                            end = matcher.end()
                        }
                        // Quotes any literal text left after the last placeholder, so the regex
                        // covers the whole value.
                        if (end < queryParam.length) {
                            val rest = queryParam.substring(end)
                            builder.append(Pattern.quote(rest))
                        }
                        val argRegex = builder.toString()
                        tagGroup.paramRegex = kotlin.text.q_2.n(argRegex, ".*", "\\E.*\\Q")
                        map.put(paramName, tagGroup)
                    }
                }
                map
            }
            3 -> {
                val layout = payload as LayoutGroup?
                layout != null && (SwitchLambda(layout, 3).invoke() as Boolean)
            }
            4 -> {
                (payload as CancelListener).onCancel()
                Unit
            }
            5 -> {
                val context = payload as Context
                val configs: Array<Bitmap.Config> = BitmapConfigs.SUPPORTED
                // Throws if the context has no cache directory. Otherwise mkdirs creates it when
                // missing, its result is ignored, and the directory is returned.
                val cacheDir = context.cacheDir
                    ?: throw java.lang.IllegalStateException("cacheDir == null")
                cacheDir.mkdirs()
                cacheDir
            }
            6 -> {
                val scope = (payload as Function0<*>).invoke() as MemberScope?
                if (scope is ScopeWrapper) scope.unwrap() else scope
            }
            7 -> {
                val state = payload as AnimatedState
                var value: Any? = (state.overrideValue as androidx.compose.runtime.p1_2).value
                // An override value wins. Without one, a real fraction interpolates from 0 up to
                // the current value, and a NaN fraction yields the current value as is.
                if (value == null) {
                    val fraction = state.fraction()
                    val current = state.currentValue
                    value = if (!java.lang.Float.isNaN(fraction)) {
                        state.interpolate(fraction, 0.0f, (current as androidx.compose.runtime.p1_2).value)
                    } else {
                        (current as androidx.compose.runtime.p1_2).value
                    }
                }
                value
            }
            8 -> {
                val navigator = payload as WalletNavigator
                // Sends the trace event first, then clears the search and resets the list to a
                // fresh REFRESH page. Only then does it navigate, so the all-wallets screen opens
                // with reset state.
                navigator.eventSender.send(Props("TRACE", "CLICK_ALL_WALLETS"))
                val listState = navigator.listState
                Helpers.consume(kotlin.jvm.internal.P_2.a)
                listState.searchQuery = ""
                listState.pageState.value = WalletPage(null, LoadAction.REFRESH, null, 5)
                navigator.navigateTo(Route.ALL_WALLETS.path)
                Unit
            }
            9 -> {
                val scope: DeclarationScope = payload as ClassMemberScope
                val kindFilter = KindFilter.ALL
                // Asks for every kind and every name, using the lookup location meant for fetching
                // all descriptors.
                scope.computeDescriptors(kindFilter, NameFilters.ACCEPT_ALL, LookupLocation.WHEN_GET_ALL_DESCRIPTORS)
            }
            10 -> {
                val scope = payload as PackageMemberScope
                val context = scope.context
                CollectionsKt.o0(context.components.finder.findNames(scope.owner, context.resolver))
            }
            11 -> (payload as androidx.compose.runtime.n0_2).value as HeldValue
            12 -> {
                val callable = payload as ReflectCallable
                // A suspend callable needs one extra slot for its continuation. For example, 3
                // parameters, not suspend, give argCount 3 and maskCount (3+31)/32 = 1, so the
                // array has 5 slots: 0 to 2 for arguments, 3 for the mask and 4 last. A suspend
                // callable with 33 parameters gives 34, 2 and 37.
                val size = callable.parameters.size
                val argCount = (if (callable.isSuspend) 1 else 0) + size
                val maskCount = (callable.parameters.size + 31) / 32
                // one slot per parameter (and continuation), then one Int mask per 32 parameters, then a final slot
                val args = arrayOfNulls<Any>(argCount + maskCount + 1)
                val iterator = callable.parameters.iterator()
                while (iterator.hasNext()) {
                    val parameter = iterator.next() as ReflectParameter
                    val optional = parameter.isOptional()
                    val index = parameter.index
                    // Optional parameters of a non-inline-class type get the default value of
                    // their Java class and skip the vararg check. Optional inline-class parameters
                    // fall through and stay null unless they are varargs.
                    if (optional) {
                        val type = parameter.type()
                        val rootName = ReflectUtils.rootName
                        val kotlinType = type.kotlinType
                        if (kotlinType == null || !TypeChecks.isInlineClassType(kotlinType)) {
                            args[index] = ReflectUtils.defaultValue(TypeMapping.toJavaClass(parameter.type()))
                            continue
                        }
                    }
                    // A vararg parameter gets an empty array of its type instead of null.
                    if (parameter.isVararg()) {
                        args[index] = ReflectCallable.emptyArrayOf(parameter.type())
                    }
                }
                // Every mask slot starts as the Int 0; the final slot is left null.
                for (i in 0 until maskCount) {
                    args[argCount + i] = 0
                }
                args
            }
            13 -> {
                val container = payload as ReflectContainer
                val iterable = container.declaredMembers() as Iterable<*>
                val list = ArrayList<Any?>(kotlin.collections.F_2.o(iterable, 10))
                // Wraps each declared member in a MemberReference bound to this container, in the
                // order they are declared.
                for (member in iterable) {
                    list.add(MemberReference(container, member as MemberDescriptor))
                }
                list
            }
            14 -> PropertyGetter(payload as PropertyRef)
            15 -> {
                val provider = (payload as ReflectType).javaTypeProvider
                var type: Type? = null
                // With no provider the type stays null, and the non-null assertion below throws a
                // NullPointerException.
                if (provider != null) {
                    type = provider.invoke() as Type?
                }
                TypeLookup.resolve(type!!)
            }
            16 -> BoundCaller(payload as RuntimeClass)
            17 -> Loaders.load(payload as StorageHandle)
            else -> {
                (payload as Lambda<*> as Function0<*>).invoke()
                Unit
            }
        }
    }
}
