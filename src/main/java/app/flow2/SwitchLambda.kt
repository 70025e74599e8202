/*
 * Returns one of seven results from two captured values, with `kind` choosing the branch and
 * `first` and `second` cast as that branch needs. The branches cover several jobs: clearing a
 * selection after dismissing a popup, loading annotations for a proto message, hiding an overlay,
 * finding the one declaration that matches a JVM signature, building a synthetic interface class,
 * computing every constructor of a Java class scope, and passing an event payload to a callback.
 * The constructor branch is the longest. It gathers declared constructors, adds a record
 * constructor, hands the list to the synthetic generator, falls back to an annotation default
 * constructor when the list is empty, and finally runs the enhancer.
 */
package app.flow2

import androidx.compose.runtime.p1_2
import annotations.NoAnnotations
import builtins.SyntheticInterfaceProvider
import builtins.SyntheticMemberScope
import deserialization.DeserializedMember
import descriptors.ClassCategory
import descriptors.DeclVisibility
import descriptors.FunctionDecl
import descriptors.ModalityKind
import events.EventPayload
import fragments.BuiltInsFragment
import impl.CallableDecl
import impl.ClassDeclImpl
import impl.PackageFragmentsHolder
import impl.ValueParameterDecl
import java.lang.reflect.Modifier
import java.util.Collections
import javadescriptors.JavaConstructorDecl
import javamodel.ConstructorFilter
import javamodel.ConstructorWrapping
import javamodel.JavaArrayTypeModel
import javamodel.JavaConstructorModel
import javaresolve.ConstructorTypeParameters
import javaresolve.ResolverComponents
import javaresolve.TypeParameterLookup
import javascope.JavaClassScope
import javascope.ParameterResolution
import javaspec.AnnotationMemberNames
import javaspec.JavaVisibilityKinds
import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import lazyvalue.LazyHolder
import mapping.VisibilityMapping
import names.Identifier
import overlay.OverlayState
import proto.ProtoMessage
import reflection.DescribeFunction
import reflection.ReflectedFunction
import reflection.ReflectionResolutionError
import reflection.SignatureMapper
import render.SignatureRender
import resolve.ResolverContext
import storage.StoreManager
import support.AnnotationSupport
import synthetic.SyntheticMembersGenerator
import typeattrs.TypeAttributeFactory
import typeresolver.JavaTypeResolver
import types.TypeRef
import types.TypeUsageKind
import uistate.SelectionHolder
import uistate.SelectionState

/**
 * Kinds 0 to 5 have explicit branches; every other value runs the callback branch at the end.
 */
class SwitchLambda(val kind: Int, val first: Any?, val second: Any?) : Lambda<Any?>(0), Function0<Any?> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? = when (kind) {
        0 -> {
            (second as PopupHandle).dismiss()
            ((first as SelectionHolder).state as p1_2<Any?>).value = SelectionState.NONE
            Unit
        }
        1 -> {
            val context = (first as DeserializedMember).context
            // Whatever the annotation loader returns for the message becomes the value of this
            // call.
            context.components.annotationLoader.loadFor(second as ProtoMessage, context.resolver)
        }
        2 -> {
            val state = first as OverlayState
            // This returns false without launching anything when the overlay is not visible.
            // Otherwise it returns true at once while hide runs in a coroutine on the given scope,
            // so a true result does not mean the overlay is already hidden.
            if (!state.isVisible()) {
                false
            } else {
                (second as CoroutineScope).launch { state.hide() }
                true
            }
        }
        3 -> {
            val function = first as ReflectedFunction
            val container = function.container
            val name = second as String
            val signature = function.signature
            // "<init>" selects the constructors instead of named functions
            val candidates: Collection<FunctionDecl> = if (name == "<init>") {
                container.constructorDescriptors().toList()
            } else {
                container.functionsNamed(Identifier.of(name))
            }
            // A candidate is kept only when its mapped signature string equals `signature`
            // exactly.
            val matching = ArrayList<FunctionDecl>()
            for (candidate in candidates) {
                if (SignatureMapper.mapSignature(candidate).asString() == signature) {
                    matching.add(candidate)
                }
            }
            // Both zero matches and more than one match throw. The message lists every candidate,
            // one per line, or says " no members found" when that joined list is empty.
            if (matching.size != 1) {
                val described = candidates.joinToString("\n", transform = DescribeFunction.INSTANCE)
                throw ReflectionResolutionError(
                    "Function '$name' (JVM signature: $signature) not resolved in $container:" +
                        (if (described.length == 0) " no members found" else "\n" + described)
                )
            }
            matching.single()
        }
        4 -> {
            val storageManager = second as StoreManager
            val module = (first as SyntheticInterfaceProvider).module
            val fragments = (module.capability(SyntheticInterfaceProvider.FRAGMENTS_KEY) as PackageFragmentsHolder).fragments
            // first() throws NoSuchElementException when the module's fragments include no
            // BuiltInsFragment.
            val fragment = fragments.filterIsInstance<BuiltInsFragment>().first()
            // The class is declared as an abstract interface whose single supertype is the
            // built-ins Any type.
            val klass = ClassDeclImpl(
                fragment,
                SyntheticInterfaceProvider.INTERFACE_NAME,
                ModalityKind.ABSTRACT,
                ClassCategory.INTERFACE,
                listOf(module.builtIns().anyType()),
                storageManager,
            )
            // The member scope is built on the same `klass` it initialises, so the class has to
            // exist before its scope can be made.
            klass.initialize(SyntheticMemberScope(storageManager, klass), emptySet(), null)
            klass
        }
        5 -> {
            val context = second as ResolverContext
            val scope = first as JavaClassScope
            val jClass = scope.jClass
            val scopeContext = scope.context
            val classDescriptor = scope.ownerDescriptor
            // Declared constructors pass through ConstructorFilter, then ConstructorWrapping, and
            // are gathered into a list before any descriptor is built.
            val javaConstructors = jClass.klass.declaredConstructors.asSequence()
                .filter(ConstructorFilter.INSTANCE)
                .map(ConstructorWrapping.INSTANCE)
                .toList()
            val result = ArrayList<Any?>(javaConstructors.size)
            // `constructors` starts as the same list object as `result`, so everything added to
            // `result` later still reaches the enhancer. It is replaced only when `result` ends up
            // empty.
            var constructors: List<Any?> = result
            for (javaConstructor in javaConstructors as Collection<JavaConstructorModel>) {
                val annotations = AnnotationSupport.resolveAnnotations(scopeContext, javaConstructor)
                val components = scopeContext.components as ResolverComponents
                val descriptor = JavaConstructorDecl.create(
                    classDescriptor,
                    annotations,
                    false,
                    components.sourceFactory.sourceOf(javaConstructor),
                )
                // The count of the class's declared type parameters is passed to
                // ConstructorTypeParameters as its offset.
                val typeParameterOffset = classDescriptor.declaredTypeParameters().size
                val constructorContext = ResolverContext(
                    components,
                    ConstructorTypeParameters(scopeContext, descriptor, javaConstructor, typeParameterOffset),
                    scopeContext.defaults as LazyHolder,
                )
                val member = javaConstructor.member
                var genericParameterTypes = member.genericParameterTypes
                val valueParameters = if (genericParameterTypes.isEmpty()) {
                    emptyList()
                } else {
                    val declaringClass = member.declaringClass
                    // Constructors of inner classes take the outer instance as an extra leading parameter
                    if (declaringClass.declaringClass != null && !Modifier.isStatic(declaringClass.modifiers)) {
                        // For example, an inner-class constructor with parameter types [Outer,
                        // String] keeps only [String].
                        genericParameterTypes = genericParameterTypes.copyOfRange(1, genericParameterTypes.size)
                    }
                    var parameterAnnotations = member.parameterAnnotations
                    // Fewer annotation arrays than parameter types is an error. When there are
                    // more, only the last ones are kept, so three arrays for two types keep arrays
                    // 1 and 2.
                    if (parameterAnnotations.size < genericParameterTypes.size) {
                        throw IllegalStateException("Illegal generic signature: $member")
                    }
                    if (parameterAnnotations.size > genericParameterTypes.size) {
                        parameterAnnotations = parameterAnnotations.copyOfRange(
                            parameterAnnotations.size - genericParameterTypes.size,
                            parameterAnnotations.size,
                        )
                    }
                    javaConstructor.valueParameters(genericParameterTypes, parameterAnnotations, member.isVarArgs)
                }
                val resolved = ParameterResolution.resolve(constructorContext, descriptor, valueParameters)
                val declaredTypeParameters = classDescriptor.declaredTypeParameters()
                // The `!!` throws a NullPointerException if the lookup cannot resolve any one of
                // the constructor's type parameters.
                val constructorTypeParameters = javaConstructor.typeParameters.map {
                    (constructorContext.typeParameterResolver as TypeParameterLookup).resolve(it)!!
                }
                // The descriptor's type parameters are the class's own, followed by the
                // constructor's, in that order.
                descriptor.initialize(
                    resolved.parameters as List<*>,
                    VisibilityMapping.toDeclVisibility(javaConstructor.visibility()),
                    declaredTypeParameters + constructorTypeParameters,
                )
                descriptor.setPrimary(false)
                descriptor.setSynthesizedNames(resolved.synthesizedNames)
                descriptor.setReturnType(classDescriptor.defaultType())
                result.add(descriptor)
            }

            val isRecord = jClass.isRecord()
            val klass = jClass.klass
            val noAnnotations = NoAnnotations.EMPTY
            // A record gets one more constructor with a parameter for each record component, taken
            // in component order and numbered from 0 upward.
            if (isRecord) {
                val descriptor = JavaConstructorDecl.create(
                    classDescriptor,
                    noAnnotations,
                    true,
                    (scopeContext.components as ResolverComponents).sourceFactory.sourceOf(jClass),
                )
                val recordComponents = jClass.recordComponents()
                val parameters = ArrayList<Any?>(recordComponents.size)
                val attributes = TypeAttributeFactory.create(TypeUsageKind.COMMON, false, null, 6)
                var index = 0
                for (component in recordComponents) {
                    val type = (scopeContext.typeResolver as JavaTypeResolver).transformType(component.type(), attributes)
                    val name = component.name()
                    val source = (scopeContext.components as ResolverComponents).sourceFactory.sourceOf(component)
                    parameters.add(
                        ValueParameterDecl(descriptor, null, index, noAnnotations, name, type, false, false, false, null, source)
                    )
                    index++
                }
                descriptor.setSynthesizedNames(false)
                var visibility: DeclVisibility = classDescriptor.visibility
                // Package visibility is widened to PROTECTED_AND_PACKAGE; every other visibility
                // is kept as it is.
                if (visibility == JavaVisibilityKinds.PACKAGE_VISIBILITY) {
                    visibility = JavaVisibilityKinds.PROTECTED_AND_PACKAGE
                }
                descriptor.initializeParameters(parameters, visibility)
                descriptor.setPrimary(false)
                descriptor.setReturnType(classDescriptor.defaultType())
                val signature = SignatureRender.compute(descriptor, 2)
                // Added only if no constructor with the same signature exists yet
                if (result.none { SignatureRender.compute(it as CallableDecl, 2) == signature }) {
                    result.add(descriptor)
                }
            }

            ((context.components as ResolverComponents).syntheticGenerator as SyntheticMembersGenerator)
                .generateConstructors(context, classDescriptor, result)
            val enhancer = (context.components as ResolverComponents).signatureEnhancer
            // A default constructor is considered only when no constructor has been collected. For
            // a class that is not an annotation it stays null, and listOfNotNull then yields an
            // empty list.
            if (result.isEmpty()) {
                val isAnnotation = klass.isAnnotation
                klass.isInterface
                val defaultConstructor = if (!isAnnotation) {
                    null
                } else {
                    val components = scopeContext.components as ResolverComponents
                    val typeResolver = scopeContext.typeResolver as JavaTypeResolver
                    val descriptor = JavaConstructorDecl.create(
                        classDescriptor,
                        noAnnotations,
                        true,
                        components.sourceFactory.sourceOf(jClass),
                    )
                    val parameters: List<Any?>
                    if (isAnnotation) {
                        val methods = jClass.methods()
                        val valueParameters = ArrayList<Any?>(methods.size)
                        parameters = valueParameters
                        val attributes = TypeAttributeFactory.create(TypeUsageKind.COMMON, true, null, 6)
                        // The "value" method becomes the first parameter, the other methods follow
                        val valueMethods = ArrayList<javamodel.JavaMethodModel>()
                        val otherMethods = ArrayList<javamodel.JavaMethodModel>()
                        for (method in methods) {
                            if (method.name() == AnnotationMemberNames.VALUE) {
                                valueMethods.add(method)
                            } else {
                                otherMethods.add(method)
                            }
                        }
                        valueMethods.size
                        val valueMethod = valueMethods.firstOrNull()
                        if (valueMethod != null) {
                            val returnType = valueMethod.returnType()
                            // An array return type yields the transformed array type together with
                            // its transformed component type; any other type yields its
                            // transformed type and null. For example, `String[] value()` gives the
                            // array type paired with String.
                            val pair: Pair<TypeRef, TypeRef?> = if (returnType is JavaArrayTypeModel) {
                                Pair(
                                    typeResolver.transformArrayType(returnType, attributes, true),
                                    typeResolver.transformType(returnType.componentType, attributes),
                                )
                            } else {
                                Pair(typeResolver.transformType(returnType, attributes), null)
                            }
                            scope.addAnnotationParameter(valueParameters, descriptor, 0, valueMethod, pair.first, pair.second)
                        }
                        // The remaining methods are numbered from 1 when a value method took slot
                        // 0, and from 0 otherwise. A value method plus two others gives 0, 1, 2;
                        // two others alone give 0 and 1.
                        val offset = if (valueMethod != null) 1 else 0
                        var index = 0
                        for (method in otherMethods) {
                            scope.addAnnotationParameter(
                                valueParameters,
                                descriptor,
                                index + offset,
                                method,
                                typeResolver.transformType(method.returnType(), attributes),
                                null,
                            )
                            index++
                        }
                    } else {
                        parameters = Collections.emptyList()
                    }
                    descriptor.setSynthesizedNames(false)
                    var visibility: DeclVisibility = classDescriptor.visibility
                    if (visibility == JavaVisibilityKinds.PACKAGE_VISIBILITY) {
                        visibility = JavaVisibilityKinds.PROTECTED_AND_PACKAGE
                    }
                    descriptor.initializeParameters(parameters, visibility)
                    // Only this fallback constructor is marked primary; the declared and record
                    // constructors above are set to false.
                    descriptor.setPrimary(true)
                    descriptor.setReturnType(classDescriptor.defaultType())
                    descriptor
                }
                constructors = listOfNotNull(defaultConstructor)
            }
            // The enhancer gets either the accumulated `result` or the fallback list, and its
            // output is copied into a new list.
            enhancer.enhance(context, constructors).toList()
        }
        else -> {
            (first as (EventPayload) -> Any?).invoke(second as EventPayload)
            Unit
        }
    }
}
