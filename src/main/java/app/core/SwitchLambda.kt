/*
 * Many unrelated zero-argument bodies share one class here. The primary constructor stores a
 * captured object and an integer kind. invoke casts the captured object to the type that kind
 * expects and runs the matching branch. The secondary constructors fix the kind at 11 for a
 * ReflectClass and at 20 for a function. A mismatch between kind and captured type throws
 * ClassCastException only when invoke runs. Any kind without its own branch, negative or above 20,
 * reaches the final branch, which expects an InputNode.
 */
package app.core

import android.content.Context
import android.net.Uri
import androidx.window.extensions.core.util.function.Consumer
import app.compose.layout.LayoutGroup
import app.compose.layout.LayoutSlot
import config.Config
import config.ConfigHolder
import descriptorimpl.CompositeProvider
import descriptorimpl.ModuleNode
import descriptorimpl.ReceiverParameter
import descriptors.CallableKind
import descriptors.ClassDescriptor
import descriptors.FunctionMember
import descriptors.SimpleFunction
import erasure.ErasureKey
import errors.ErrorKind
import errors.ErrorTypes
import extensions.ExtensionsLoader
import gestures.GestureHandler
import input.InputNode
import java.lang.reflect.Modifier
import java.lang.reflect.Type
import javaload.JavaMemberScope
import javaload.LazyAnnotation
import javanames.DefaultNames
import javaruntime.RuntimeArgument
import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.launch
import links.LinkTarget
import lookup.NoLookupLocation
import members.NameIndex
import names.SimpleName
import overrides.OverrideResolver
import platform.DensityBinding
import platform.Locals
import popup.PopupHost
import reflect.ClassData
import reflect.DeclarationContainer
import reflect.DescriptorUtil
import reflect.JvmSignatures
import reflect.ReflectClass
import reflect.ReflectParameter
import reflect.ReflectProperty
import reflect.ReflectionError
import reflect.RenderMember
import resolve.ScopeDefaults
import screen.LoadTask
import screen.ScreenModel
import scopes.AllNames
import scopes.FakeOverrideSink
import scopes.FunctionsScope
import scopes.KindExclusion
import scopes.KindFilter
import sorting.SwitchComparator
import status.ScreenStatus
import units.ScreenDensity
import utils.CollectionUtil

/** Zero-argument function whose body is selected by [kind] and applied to [captured]. */
class SwitchLambda(val captured: Any?, val kind: Int) : Lambda<Any?>(0), Function0<Any?> {

    /**
     * The ClassData argument is not stored; only the ReflectClass is captured, under kind 11.
     */
    constructor(reflectClass: ReflectClass, data: ClassData) : this(reflectClass, 11)

    /**
     * The function must be a Lambda subclass, or the cast throws at construction rather than at
     * invoke.
     */
    constructor(function: Function0<*>) : this(function as Lambda<*>, 20)

    override fun invoke(): Any? = when (kind) {
        0 -> {
            val coordinator = captured as Coordinator
            // pendingLayer must be set before this runs; a null throws NullPointerException here.
            coordinator.updateLayer(coordinator.pendingLayer!!, coordinator.layerParams)
            Unit
        }
        // Yields false when url is null and when the parsed URI has no query string. A value like
        // "a?x=1" yields true.
        1 -> (captured as LinkTarget).url?.let { Uri.parse(it).query != null } == true
        2 -> (captured as LayoutSlot).resolve()
        3 -> (captured as LayoutGroup).let { lg -> lg.anchor == (lg.currentLayout.value?.primary?.anchor ?: null) }
        4 -> {
            val scope = captured as FunctionsScope
            val declared = scope.declaredFunctions()
            val fakeOverrides = ArrayList<Any?>(3)
            val owner = scope.owner
            val inherited = ArrayList<Any?>()
            // Members of every direct supertype are collected first, then grouped. Overrides can
            // then be generated per name across all supertypes at once.
            for (supertype in owner.typeConstructor().supertypes()) {
                inherited.addAll(ScopeDefaults.contributedDescriptors(supertype.memberScope(), null, 3))
            }
            for ((name, overloads) in inherited.filterIsInstance<FunctionMember>().groupBy { it.name }) {
                // Each name's overloads are split by whether they are SimpleFunction. Only the
                // SimpleFunction group is matched against this scope's declared functions of the
                // same name; the other group gets an empty list.
                for ((isSimple, members) in overloads.groupBy { it is SimpleFunction }) {
                    val fromCurrent =
                        if (isSimple) declared.filterTo(ArrayList()) { (it as SimpleFunction).name == name }
                        else emptyList()

                    // FakeOverrideSink receives the generated fake overrides into fakeOverrides,
                    // the list appended to the declared functions below.
                    OverrideResolver.DEFAULT.generateOverrides(name, members, fromCurrent, owner, FakeOverrideSink(fakeOverrides, scope))
                }
            }

            declared + CollectionUtil.compact(fakeOverrides)
        }
        5 -> {
            val model = captured as ScreenModel
            // Starts LoadTask as a coroutine and returns at once, without waiting for the load to
            // finish.
            androidx.lifecycle.W_2.j(model).launch(block = LoadTask(model, null))
            Unit
        }
        6 -> (captured as NameIndex).let { target ->
            val extraNames = target.extraNames()
            // Returns null whenever extraNames is null, even if the base names and source names
            // exist.
            if (extraNames == null) null else target.baseNames() + target.source.byName.keys + extraNames
        }
        7 -> {
            (captured as androidx.compose.runtime.n0_2).value = ScreenStatus.DEFAULT
            Unit
        }
        // Builds an error type whose text is the ErasureKey's toString; nothing is thrown.
        8 -> ErrorTypes.create(ErrorKind.CANNOT_COMPUTE_ERASED_BOUND, (captured as ErasureKey).toString())
        9 -> ConfigHolder(captured as Config)
        10 -> (captured as ClassData).let { self ->
            val declared = self.declaredNonStaticMembers.invoke() as Collection<*>
            val inherited = self.inheritedNonStaticMembers.invoke() as Collection<*>
            declared + inherited
        }
        11 -> (captured as ReflectClass).let { self ->
            val jClass = self.jClass
            // Anonymous classes get no name (null).
            if (jClass.isAnonymousClass) null
            else {
                val classId = self.classId()
                // For a local class, the JVM simple name carries a prefix ending in "$". It is cut
                // after the enclosing method's or constructor's name, or else after the first "$".
                // Example: simpleName "run$Helper" with enclosing method "run" gives "Helper". If
                // the delimiter is absent, substringAfter returns the whole simple name.
                if (classId.isLocal) {
                    val simpleName = jClass.simpleName
                    val enclosingMethod = jClass.enclosingMethod
                    if (enclosingMethod != null) {
                        simpleName.substringAfter(enclosingMethod.name + "$", simpleName)
                    } else {
                        val enclosingConstructor = jClass.enclosingConstructor
                        if (enclosingConstructor != null) simpleName.substringAfter(enclosingConstructor.name + "$", simpleName)
                        else simpleName.substringAfter('$', simpleName)
                    }
                } else classId.shortClassName().asString()
            }
        }
        12 -> (captured as ReflectParameter).let { parameter ->
            val descriptor = parameter.descriptor()
            val callable = parameter.callable
            // Only the instance receiver of a fake override takes this path. Its Java type is the
            // class that declares the inherited member, not a parameter slot of the caller.
            if (descriptor is ReceiverParameter && DescriptorUtil.instanceReceiver(callable.descriptor()) == descriptor && callable.descriptor().kind == CallableKind.FAKE_OVERRIDE) {
                val owner = callable.descriptor().containingDeclaration() as ClassDescriptor
                DescriptorUtil.javaTypeOf(owner) ?: throw ReflectionError("Cannot determine receiver Java type of inherited declaration: $descriptor")
            } else {
                // Every other parameter is read from the caller's parameter types at this
                // parameter's index.
                callable.caller().parameterTypes()[parameter.index] as Type
            }
        }

        13 -> {
            val property = captured as ReflectProperty
            val container = property.container
            val name = property.name
            val signature = property.signature

            // A signature matching the local-property pattern names a local property by number
            // (group 1). That number is looked up directly on the container, and a miss throws
            // ReflectionError.
            val match = DeclarationContainer.LOCAL_PROPERTY_PATTERN.matchEntire(signature)
            if (match != null)
            {
                val number = match.groupValues[1]
                container.localProperty(number.toInt()) ?: throw ReflectionError("Local property #$number not found in ${container.ownerClass()}")
            }
            else
            {
                // Candidates are the properties with this name whose rendered JVM property
                // signature equals the stored signature exactly.
                val candidates = container.properties(SimpleName.identifier(name)).filter { member ->
                    JvmSignatures.propertySignature(member).asString() == signature
                }

                when
                {
                    candidates.isEmpty() -> throw ReflectionError("Property '$name' (JVM signature: $signature) not resolved in $container")
                    // With several matches, candidates are grouped by visibility and the groups
                    // ordered by SwitchComparator(1). One group is then picked and must hold
                    // exactly one property, or ReflectionError lists every same-named property.
                    candidates.size != 1 -> {
                        val mostVisibleProperties =
                            candidates.groupBy { it.visibility }.toSortedMap(SwitchComparator(1)).values.T() as List<*>
                        if (mostVisibleProperties.size != 1) {
                            val allCandidates = container.properties(SimpleName.identifier(name)).joinToString("\n", transform = RenderMember.INSTANCE)
                            throw ReflectionError("Property '$name' (JVM signature: $signature) not resolved in $container:${if (allCandidates.isEmpty()) " no members found" else "\n$allCandidates"}")
                        }
                        mostVisibleProperties.first()
                    }

                    else -> candidates.single()
                }
            }
        }

        // Each entry adds (value hash xor key hash times 127). Primitive and object arrays are
        // hashed by content, so equal arrays give equal sums. Example: a key with hash 1 and a
        // value with hash 0 add 127. Int overflow wraps, and the order of entries does not change
        // the sum.
        14 -> (captured as Map<String, Any>).entries.sumOf {
            when (val value = it.value) {
                is BooleanArray -> value.contentHashCode()
                is CharArray -> value.contentHashCode()
                is ByteArray -> value.contentHashCode()
                is ShortArray -> value.contentHashCode()
                is IntArray -> value.contentHashCode()
                is FloatArray -> value.contentHashCode()
                is LongArray -> value.contentHashCode()
                is DoubleArray -> value.contentHashCode()
                is Array<*> -> value.contentHashCode()
                else -> value.hashCode()
            } xor (it.key.hashCode() * 127)
        }
        15 -> (captured as PopupHost).let { info ->
            val parentCoordinates = PopupHost.parentCoordinates(info)
            val attachedCoordinates = parentCoordinates?.takeIf { it.isAttached() }
            attachedCoordinates != null && info.popupContentSize != null
        }

        16 -> (captured as ModuleNode).let { module ->
            val dependencies = module.dependencies
            // Querying content before dependencies are set fails with AssertionError, not a null
            // result.
            if (dependencies == null) {
                val assertionMessage = "Dependencies of module ${module.name.text} were not set before querying module content"
                throw java.lang.AssertionError(assertionMessage)
            } else {
                val descriptorsFromDependencies = dependencies.a as List<ModuleNode>

                module.assertValid()
                descriptorsFromDependencies.contains(module)
                // Every dependency must already have a packageProvider; a null throws
                // NullPointerException while building the list.
                val providers = descriptorsFromDependencies.map { it.packageProvider!! }
                val compositeProviderMessage = "CompositeProvider@ModuleDescriptor for ${module.name}"
                CompositeProvider(providers, compositeProviderMessage)
            }
        }

        17 -> (captured as ExtensionsLoader).let { extensionsLoader ->
            val clazz = extensionsLoader.classLoader.loadClass("androidx.window.extensions.layout.WindowLayoutComponent")
            val addWindowLayoutInfoListener = clazz.getMethod(
                "addWindowLayoutInfoListener",
                Context::class.java,
                Consumer::class.java,
            )
            val removeWindowLayoutInfoListener = clazz.getMethod(
                "removeWindowLayoutInfoListener",
                Consumer::class.java,
            )
            Modifier.isPublic(addWindowLayoutInfoListener.modifiers) &&
                Modifier.isPublic(removeWindowLayoutInfoListener.modifiers)
        }

        18 -> (captured as LazyAnnotation).let { specimen ->
            specimen.source.arguments().mapNotNull { elementDescriptor ->
                val argumentName = (elementDescriptor as RuntimeArgument).name ?: DefaultNames.VALUE
                specimen.resolveArgument(elementDescriptor)?.let { Pair(argumentName, it) }
            }.toMap()
        }

        19 -> (captured as JavaMemberScope).let { specimen ->
            val kindFilter = KindFilter.ALL
            val nameFilter = AllNames.INSTANCE
            val location = NoLookupLocation.WHEN_GET_ALL_DESCRIPTORS

            // buildSet drops descriptors found twice and keeps insertion order: classifiers, then
            // functions, then variables. toList preserves that order.
            buildSet {
                val acceptsClassifiers = kindFilter.acceptsKinds(KindFilter.CLASSIFIERS_MASK)
                val excludes = kindFilter.excludes

                if (acceptsClassifiers) {
                    specimen.classifierNames(kindFilter, nameFilter).forEach {
                        nameFilter.invoke(it)
                        // addIfPresent skips names with no contributed classifier.
                        CollectionUtil.addIfPresent(this, specimen.contributedClassifier(it, location))
                    }
                }

                if (kindFilter.acceptsKinds(KindFilter.FUNCTIONS_MASK) && !excludes.contains(KindExclusion.DEFAULT)) {
                    specimen.functionNames(kindFilter, nameFilter).forEach {
                        nameFilter.invoke(it)
                        addAll(specimen.contributedFunctions(it, location))
                    }
                }

                if (kindFilter.acceptsKinds(KindFilter.VARIABLES_MASK) && !excludes.contains(KindExclusion.DEFAULT)) {
                    specimen.variableNames(kindFilter).forEach {
                        nameFilter.invoke(it)
                        addAll(specimen.contributedVariables(it, location))
                    }
                }
            }.toList()
        }

        20 -> {
            (captured as Function0<*>).invoke()
            Unit
        }
        else -> {
            (captured as InputNode).let {
                // Reads the screen density currently provided at this node. It installs a new
                // GestureHandler bound to that density in the node's handler slot, replacing any
                // earlier one.
                val density = Nodes.currentValue(it, Locals.SCREEN_DENSITY) as ScreenDensity
                it.handlerSlot.handler = GestureHandler(DensityBinding(density))
            }
            Unit
        }
    }
}
