/*
 * Implements a single-argument Kotlin function whose behaviour is picked by kind. Values 0 to 15
 * each select one branch, and any other value renders a supertype. Each call casts the argument
 * and the target to the types its branch expects, so a mismatched pairing fails with
 * ClassCastException. The branches share no state beyond the fields of the target they touch.
 * Across the branches the work covers resource lookup, SQL-style binding, package and type
 * resolution, focus, placement, popup threading, Java field descriptors, transition specs and
 * frame cancellation.
 */
package app.dispatch

import android.content.res.Resources
import android.os.Looper
import animation.TransitionSegment
import annotationlookup.AnnotationResolution
import annotations.AnnotationMapper
import app.core.NodeLookups
import app.namespace.GetNamespacesQuery
import app.signin.UiHelpers
import app.support.MemberIndex
import app.support.Members
import app.support.Presenter
import app.ui.util.DefaultSpecs
import app.ui.util.EnterExitSpecs
import app.ui.util.VisibilityPhase
import app.values.StatementBinder
import awaiting.PendingFrame
import builtins.BuiltInTypes
import builtins.UnsignedChecks
import com.valtatix.android.internal.common.modal.data.model.Wallet
import descriptors.FieldDescriptor
import descriptors.ModalityKind
import descriptorutils.DescriptorLookups
import deserialization.classes.TypeReader
import focus.FocusInterop
import focus.FocusTransitionScope
import initializers.ConstantInitializer
import interop.CallbackRunnable
import interop.EmbeddedFocus
import interop.EmbeddedViewNode
import lazyjava.JavaComponents
import lazyjava.LazyAnnotations
import listeners.SnapshotListener
import naming.QualifiedName
import naming.SimpleName
import packages.PackageProvider
import placement.PlacedItem
import placement.Placer
import popup.Popup
import properties.FieldProperty
import proto.TypeEntry
import records.QueryKey
import reflectjava.ReflectAnnotation
import reflectjava.ReflectArrayType
import reflectjava.ReflectClassifierType
import reflectjava.ReflectPrimitiveType
import reflectjava.ReflectType
import reflectjava.ReflectWildcardType
import refinement.TypeCheckers
import refinement.TypeRefiner
import rendering.TypeRenderer
import resolution.ResourceQuery
import snapshots.StateSnapshot
import typeattributes.TypeAttributes
import typeresolution.JavaTypeResolver
import types.ErrorTypes
import types.IntersectionConstructor
import types.Nullability
import types.SupertypeRef
import types.UsageKind
import visibility.VisibilityMapping
import java.lang.reflect.Field
import java.lang.reflect.GenericArrayType
import java.lang.reflect.Modifier
import java.lang.reflect.WildcardType

/**
 * One-argument function shared by several callbacks; [kind] selects the behaviour
 * and [target] is the object that behaviour works on.
 */
class DispatchFunction1(@JvmField val target: Any?, @JvmField val kind: Int) : Function1<Any?, Any?> {

    /**
     * Wraps another function under kind 8, so invoke forwards to it and casts its result to
     * Boolean.
     */
    constructor(function: Function1<*, *>) : this(function, 8)

    override fun invoke(p1: Any?): Any? {
        when (kind) {
            0 -> {
                return ResourceResolver.resolve(p1 as ResourceQuery, target as Resources)
            }

            1 -> {
                val snapshot = p1 as StateSnapshot
                (target as SnapshotListener).onSnapshot(snapshot)
                return Unit
            }

            2 -> {
                val binder = p1 as StatementBinder
                // Binds the session id as parameter index 0 and returns Unit, as the binding
                // callback requires.
                binder.bindString(0, (target as GetNamespacesQuery).sessionId)
                return Unit
            }

            3 -> {
                val fqName = p1 as QualifiedName
                val provider = target as PackageProvider
                // A null lookup is returned as is; only a found fragment is initialized with the
                // provider's components before being returned.
                val fragment = provider.findPackage(fqName)
                if (fragment != null) {
                    fragment.initialize(provider.components)
                }
                return fragment
            }

            4 -> {
                val type = p1 as TypeEntry
                return UiHelpers.outerType(type, (target as TypeReader).context.typeTable)
            }

            5 -> {
                val wallet = p1 as Wallet
                (target as Presenter).selectWallet(wallet)
                return Unit
            }

            6 -> {
                val binder = p1 as StatementBinder
                val key = target as QueryKey
                // The id is bound at index 0 and the label at index 1, in the same order as the
                // statement's parameters.
                binder.bindLong(0, key.id)
                binder.bindString(1, key.label)
                return Unit
            }

            7 -> {
                val refiner = p1 as TypeRefiner
                val constructor = target as IntersectionConstructor
                val members = constructor.members
                // Refines every intersection member with the given refiner. A new constructor is
                // built only when at least one member exists, so an empty constructor falls back
                // to itself.
                val refined = ArrayList<SupertypeRef>(kotlin.collections.F_2.o(members, 10))
                var changed = false
                for (member in members as Iterable<SupertypeRef>) {
                    refined.add(member.refine(refiner))
                    changed = true
                }
                var result: IntersectionConstructor? = null
                if (changed) {
                    val alternative = constructor.alternative?.refine(refiner)
                    refined.isEmpty()
                    // LinkedHashSet drops members that refine to equal types while keeping their
                    // first-seen order.
                    val set = LinkedHashSet(refined)
                    set.hashCode()
                    val created = IntersectionConstructor(set)
                    // The alternative type is refined separately and carried over to the new
                    // constructor, which is null when the original had none.
                    created.alternative = alternative
                    result = created
                }
                return (result ?: constructor).createType()
            }

            8 -> {
                // Forwards to the wrapped function. A non-Boolean result throws ClassCastException
                // here.
                val result = (target as Function1<Any?, Any?>).invoke(p1) as Boolean
                return result
            }

            9 -> {
                val scope = p1 as FocusTransitionScope
                val node = target as EmbeddedViewNode
                val view = EmbeddedFocus.viewOf(node)
                // Focus is requested only when neither the embedded view nor any of its
                // descendants already holds it. A refused request cancels the focus transition for
                // the scope.
                if (!view.isFocused && !view.hasFocus()) {
                    val focusOwner = (NodeLookups.requireOwner(node) as HostView).focusOwner
                    val hostView = NodeLookups.requireView(node)
                    if (!FocusInterop.requestFocus(
                            view,
                            FocusInterop.toViewDirection(scope.direction),
                            EmbeddedFocus.focusedBounds(focusOwner, hostView, view)
                        )
                    ) {
                        scope.cancelled = true
                    }
                }
                return Unit
            }

            10 -> {
                val placer = p1 as Placer
                val items = target as ArrayList<*>
                val lastIndex = kotlin.collections.E_2.i(items)
                // With an empty list lastIndex is negative and nothing is placed; otherwise
                // indices 0 through lastIndex are each placed at offset 0,0 in list order.
                if (lastIndex >= 0) {
                    var i = 0
                    while (true) {
                        Placer.place(placer, items[i] as PlacedItem, 0, 0)
                        if (i == lastIndex) {
                            break
                        }
                        i++
                    }
                }
                return Unit
            }

            11 -> {
                val function = p1 as Function0<*>
                val view = target as Popup
                val handler = view.handler
                // Run directly when already on the view's thread, otherwise post to it.
                if (handler?.looper == Looper.myLooper()) {
                    function.invoke()
                } else {
                    view.handler?.post(CallbackRunnable(function, 1))
                }
                return Unit
            }

            12 -> {
                val annotation = p1 as ReflectAnnotation
                val annotations = target as LazyAnnotations
                return AnnotationMapper.mapAnnotation(annotations.context, annotation, annotations.freshlySupported)
            }

            13 -> {
                val name = p1 as SimpleName
                val scope = target as Members
                val parent = scope.parentScope
                // A parent scope answers the lookup entirely, and this scope is consulted only
                // when there is no parent.
                if (parent != null) {
                    return parent.properties.invoke(name) as FieldDescriptor
                }
                val javaField = (scope.memberIndex.invoke() as MemberIndex).findField(name) ?: return null
                val member = javaField.field
                // An unknown name and an enum constant both produce null rather than a property.
                if (member.isEnumConstant) {
                    return null
                }
                // The property is mutable exactly when the Java field is not final. The last
                // argument of create marks fields that are both final and static.
                val isVar = !Modifier.isFinal((javaField.member() as Field).modifiers)
                val context = scope.context
                val annotations = AnnotationResolution.resolve(context, javaField)
                val owner = scope.owner()
                val modality = ModalityKind.FINAL
                val visibility = VisibilityMapping.toDescriptorVisibility(javaField.visibility())
                val fieldName = javaField.name()
                val components = context.components as JavaComponents
                val property = FieldProperty.create(
                    owner, annotations, modality, visibility, isVar, fieldName,
                    components.sourceFactory.source(javaField),
                    Modifier.isFinal((javaField.member() as Field).modifiers)
                        && Modifier.isStatic((javaField.member() as Field).modifiers)
                )
                property.initialize(null, null, null, null)
                val typeResolver = context.typeResolver as JavaTypeResolver
                val genericType = member.genericType
                // Chooses the reflective wrapper. Primitive classes come first. GenericArrayType
                // and array classes become array types, wildcards become wildcard types, and
                // everything else is treated as a classifier.
                val javaType: ReflectType = if (genericType is Class<*> && genericType.isPrimitive) {
                    ReflectPrimitiveType(genericType)
                } else if (genericType !is GenericArrayType && !(genericType is Class<*> && genericType.isArray)) {
                    if (genericType is WildcardType) ReflectWildcardType(genericType) else ReflectClassifierType(genericType)
                } else {
                    ReflectArrayType(genericType)
                }
                val type = typeResolver.transformType(javaType, TypeAttributes.forUsage(UsageKind.COMMON, false, null, 7))
                if ((BuiltInTypes.isPrimitive(type) || BuiltInTypes.isString(type))
                    && Modifier.isFinal((javaField.member() as Field).modifiers)
                ) {
                    Modifier.isStatic((javaField.member() as Field).modifiers)
                }
                val empty = kotlin.collections.O_2.a
                property.setType(type, empty, scope.dispatchReceiver(), null, empty)
                val propertyType = property.type
                // A constant initializer is only recorded for vals whose type can hold a compile-time constant.
                if (!property.isVar && !ErrorTypes.isError(propertyType)) {
                    // A nullable type qualifies at once. Otherwise the type must be primitive,
                    // String, Number, Any or unsigned. For example, a final int field qualifies,
                    // while a final List field does not.
                    var record = Nullability.acceptsNull(propertyType)
                    if (!record) {
                        val builtIns = DescriptorLookups.builtInsOf(property)
                        val checker = TypeCheckers.DEFAULT
                        record = BuiltInTypes.isPrimitive(propertyType)
                            || checker.equalTypes(builtIns.stringType(), propertyType)
                            || checker.equalTypes(builtIns.classNamed("Number").defaultType(), propertyType)
                            || checker.equalTypes(builtIns.anyType(), propertyType)
                            || UnsignedChecks.isUnsigned(propertyType)
                    }
                    if (record) {
                        property.setCompileTimeInitializer(null, ConstantInitializer(scope, javaField, property, 1))
                    }
                }
                return property
            }

            14 -> {
                val segment = p1 as TransitionSegment
                val specs = target as EnterExitSpecs
                val preEnter = VisibilityPhase.PreEnter
                val visible = VisibilityPhase.Visible
                // PreEnter to Visible uses the enter slide spec, and Visible to PostExit uses the
                // exit slide spec. Any other transition, or a missing slide spec, falls back to
                // the default spring.
                val spec = if (segment.isTransitioning(preEnter, visible)) {
                    specs.enter.data.slide?.animationSpec
                } else if (segment.isTransitioning(visible, VisibilityPhase.PostExit)) {
                    specs.exit.data.slide?.animationSpec
                } else {
                    DefaultSpecs.spring
                }
                return spec ?: DefaultSpecs.spring
            }

            15 -> {
                val error = p1 as Throwable
                val pending = target as PendingFrame
                val continuation = pending.continuation
                // Cancels any waiting continuation with the error, then clears it. A second call
                // then finds null and cancels nothing.
                if (continuation != null) {
                    continuation.cancel(error)
                }
                pending.continuation = null
                return Unit
            }

            else -> {
                // Reached for every kind outside 0 to 15; the result is the renderer's string form
                // of the supertype.
                val type = p1 as SupertypeRef
                val renderer = target as TypeRenderer
                return renderer.render(type)
            }
        }
    }
}
