/*
 * Bundles unrelated zero-argument suppliers into one Function0, with kinds 0 to 19 plus a
 * fallback, each applied to the untyped target. Each branch casts target to the type it needs, so
 * a mismatched pair fails with a ClassCastException. Results include a packed window size, a link
 * fragment pattern, a sheet style, member name sets, inner classes and a reflected return type.
 * Other branches only run a side effect and return Unit. The secondary constructor fixes the kind
 * for wrapping a plain function.
 */
package app.dispatch

import actions.ActionCallback
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.net.Uri
import android.os.Build
import app.dispatch2.Link
import builtins.BuiltInNames
import builtins.BuiltInType
import color.ColorMath
import color.ColorValue
import contextual.ContextService
import controls.ControlState
import convert.Conversions
import descriptorimpl.SimpleFunctionImpl
import descriptors.ClassDeclaration
import descriptors.Declaration
import descriptors.PropertyMember
import deserialization.MemberNamesHolder
import deserialized.DeserializedClass
import events.ActionEvent
import factories.DescriptorFactory
import focusowner.CounterNode
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import java.util.ArrayList
import java.util.HashSet
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda
import layers.LayerNode
import nodeutil.NodeTraversal
import proto.FunctionProto
import proto.PropertyProto
import providers.ContextProvider
import reflection.MemberRenderer
import reflection.ReflectedClass
import reflection.ReflectedClassInfo
import reflection.ReflectedFunction
import reflection.ReflectedMember
import reflection.ReflectionUtils
import resolve.DescriptorChecks
import scopes.ScopeWrapper
import scopeutil.ScopeQueries
import sheet.ColorLocals
import sheet.SheetNode
import sheet.SheetStyle
import sheet.SheetStyles
import sheet.SurfaceLocals
import sheet.SurfaceSettings
import state.StateFlags
import states.TrackedState
import suspension.SuspendContinuation
import tracking.StateTracker
import types.KotlinType
import units.PackedSize
import versioning.VersionedNode

class MultiCaseSupplier(val target: Any?, val kind: Int) : Lambda<Any?>(0), Function0<Any?> {
  /**
   * Wrapping a plain function selects kind 18, which runs it and discards its result.
   */
  constructor(function: Function0<*>) : this(function, 18)

    override fun invoke(): Any? =
        when (kind) {
    0 -> {
        val context = (target as HostView).context
        var contextWrapper: Context? = context
        var result: Activity?
        while (true) {
            if (contextWrapper is Activity) {
                result = contextWrapper
                break
            }
            if (contextWrapper !is ContextWrapper) {
                result = null
                break
            }
            contextWrapper = contextWrapper.baseContext
        }
        // Both branches set height and width for the packing below. Height is masked to 32 bits so
        // its sign cannot spill into the width bits. For example, 1080 by 2400 packs as (1080 shl
        // 32) or 2400.
        val height: Int
        val width: Long
        if (result != null) {
            // With an Activity, the window bounds come from the helper for the running API level,
            // checked from 30 down to 28, with a legacy helper below that.
            val sdk = Build.VERSION.SDK_INT
            val rect = (
                if (sdk >= 30) {
                    WindowBoundsApi30
                } else if (sdk >= 29) {
                    WindowBoundsApi29
                } else if (sdk >= 28) {
                    WindowBoundsApi28
                } else {
                    WindowBoundsLegacy
                }
                ).currentBounds(result)
            val rectWidth = rect.width()
            height = rect.height()
            width = rectWidth.toLong()
        } else {
            // Without an Activity, each size is the configuration's dp value times density,
            // rounded to pixels; for example, 360 dp at density 3.0 gives 1080.
            val configuration = context.resources.configuration
            val density = context.resources
                .displayMetrics
                .density
            val roundedWidth = Math.round(configuration.screenWidthDp * density)
            height = Math.round(configuration.screenHeightDp * density)
            width = roundedWidth.toLong()
        }
        // Width in the upper 32 bits, height in the lower 32 bits.
        PackedSize((height.toLong() and 0xffffffffL) or (width shl 32))
    }
    1 -> {
        val uri = Uri.parse((target as Link).uriPattern)
        // A pattern without a fragment gives null. Otherwise appendFragmentPattern fills the list
        // and the builder, and both are returned as a Pair.
        if (uri.fragment == null) {
            null
        } else {
            val arrayList = ArrayList<String>()
            // The pattern is parsed again here, and the fragment is non-null because the check
            // above passed, so the !! holds.
            val str = Uri.parse((target as Link).uriPattern).fragment
            val sb = StringBuilder()
            Link.appendFragmentPattern(str!!, arrayList, sb)
            val sb2 = sb.toString()
            Pair(arrayList, sb2)
        }
    }
    2 -> StateTracker(target as TrackedState, 0.0f)
    3 -> (target as Function0<*>).invoke()
    4 -> {
        (target as ActionCallback).invoke()
        Unit
    }
    // Gathers every descriptor of the inner scope, with a null filter and code 3, and lets the
    // wrapper wrap them all.
    5 -> (target as ScopeWrapper).wrapAll(ScopeQueries.allDescriptors((target as ScopeWrapper).inner, null, 3))
    6 -> Conversions.convert((target as ControlState).value())
    7 -> {
        NodeTraversal.currentValueOf(target as SheetNode, SheetStyles.localStyle) as SheetStyle
        val color = (NodeTraversal.currentValueOf(target as SheetNode, ColorLocals.contentColor) as ColorValue).packed
        val enabled = (NodeTraversal.currentValueOf(target as SheetNode, SurfaceLocals.settings) as SurfaceSettings).isEnabled()
        // Disabled surfaces always get the disabled style. Enabled ones get light when the content
        // color's luminance is above 0.5 and dark otherwise, so white content gives light.
        if (enabled) {
            if (ColorMath.luminance(color) > 0.5) SheetStyles.light else SheetStyles.dark
        } else {
            SheetStyles.disabled
        }
    }
    8 -> {
        // Collects the name of every function and property in the class: those of each supertype's
        // member scope plus those declared in the class proto. The set keeps a name only once,
        // even when it appears in both.
        val linkedHashSet = HashSet<Any?>()
        val owner = (target as MemberNamesHolder)
            .owner as DeserializedClass
        val context = owner.context
        val classProto = owner.classProto
        owner.typeConstructor
            .supertypes()
            .forEach { memberScope ->
                (ScopeQueries
                    .allDescriptors((memberScope as KotlinType).memberScope(), null, 3) as Collection<Declaration>)
                    .forEach { descriptor ->
                        when (descriptor) {
                            is SimpleFunctionImpl -> {
                                linkedHashSet.add(descriptor.name)
                            }
                            is PropertyMember -> {
                                linkedHashSet.add(descriptor.name)
                            }
                        }
                    }
            }
        // Proto entries hold only an index into the name table, so each one is resolved through
        // the context's name resolver before it is added.
        classProto.functionList.forEach {
            linkedHashSet.add(DescriptorFactory.resolveName(context.nameResolver, (it as FunctionProto).nameIndex))
        }
        classProto.propertyList.forEach {
            linkedHashSet.add(DescriptorFactory.resolveName(context.nameResolver, (it as PropertyProto).nameIndex))
        }
        kotlin.collections.j0_2.e(linkedHashSet, linkedHashSet)
    }
    9 -> {
        NodeTraversal.invalidate(target as LayerNode)
        Unit
    }
    10 -> {
        (target as Function1<Any?, Any?>).invoke(ActionEvent(1))
        Unit
    }
    11 -> {
        // For a suspend function the real result type sits in the continuation parameter, so the
        // lower bound of its wildcard argument is used. For example, SuspendContinuation<? super
        // String> yields String. If the function is not suspend, or any step does not match, the
        // caller's returnType is used.
        val suspend = (target as ReflectedFunction).isSuspend
        var type: Type? = null
        if (suspend) {
            // The last parameter of a suspend function is its continuation.
            val continuationType = kotlin.collections.CollectionsKt.V(
                (target as ReflectedFunction).caller().parameterTypes(),
            ) as? ParameterizedType
            if (continuationType != null && continuationType.rawType == SuspendContinuation::class.java) {
                val wildcard = kotlin.collections.C_2.O(continuationType.actualTypeArguments) as? WildcardType
                if (wildcard != null) {
                    val lowerBounds = wildcard.lowerBounds
                    if (lowerBounds != null) {
                        type = kotlin.collections.C_2.B(lowerBounds) as Type?
                    }
                }
            }
        }
        type ?: (target as ReflectedFunction).caller()
            .returnType
    }
    12 -> {
        // Keeps the inner-class declarations that DescriptorChecks does not exclude.
        val scope = (target as ReflectedClassInfo).descriptor().unsubstitutedInnerClassesScope()
        val declarations = ScopeQueries.allDescriptors(scope, null, 3) as Iterable<Declaration>
        val visible = ArrayList<Any?>()
        declarations.forEach { declaration ->
            if (!DescriptorChecks.isExcluded(declaration)) {
                visible.add(declaration)
            }
        }
        val innerClasses = ArrayList<ReflectedClass>()
        // Each class declaration that maps to a Java class becomes a ReflectedClass; other
        // declarations, and those with no Java class, are dropped.
        visible.forEach { innerClassDescriptor ->
            (innerClassDescriptor as? ClassDeclaration)
                ?.let { descriptor -> ReflectionUtils.javaClassOf(descriptor) }
                ?.let { jvmClass -> ReflectedClass(jvmClass) }
                ?.let { innerClasses.add(it) }
        }
        innerClasses
    }
    13 -> MemberRenderer.describe(target as ReflectedMember, true)
    // Names the builtin type as a child of the built-ins package name.
    14 -> BuiltInNames.BUILT_INS_PACKAGE_FQ_NAME.child(
        (target as BuiltInType)
            .typeName(),
    )
    15 -> (target as androidx.compose.foundation.lazy.layout.a0_2).q.b()
    16 -> ContextService((target as ContextProvider).context as Context)
    17 -> {
        val node = target as VersionedNode
        val expectedVersion = node.expectedVersion
        val versionState = node.versionState
        if (expectedVersion == (versionState as androidx.compose.runtime.m1_2).h()) {
            val nextVersion = (versionState as androidx.compose.runtime.m1_2).h() + 1
            (versionState as androidx.compose.runtime.m1_2).l(nextVersion)
        }
        Unit
    }
    // Used by the secondary constructor: it runs the wrapped function and returns Unit instead of
    // its result.
    18 -> {
        (target as Function0<*>).invoke()
        Unit
    }
    19 -> {
        (target as StateFlags).isPending = false
        Unit
    }
    else -> (target as CounterNode).count() > 0
        }
}
