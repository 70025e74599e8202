/*
 * Bundles eighteen zero-argument actions in one Function0, and kind chooses which one runs, with
 * opcode as the only input, cast to the type that branch expects. Some branches run side effects
 * and return Unit: cancelling a parent scope, starting an account load, releasing a view, or
 * running a stored callback or task. Others compute values from a held descriptor, such as
 * supertypes, sealed subclasses, resolved type parameters or member names. A kind paired with an
 * opcode of another type throws ClassCastException.
 */
package app.dispatch

import android.content.Context
import app.lazy.scroll.ActionFunction0
import app.descriptors.PackageRef
import app.descriptors.SealedKind
import app.deserialization.ClassDescriptorHolder
import app.deserialization.ProtoClassDescriptor
import app.events.EventSource
import app.fields.FieldDescriptor
import app.dispatch2.DeferredTask
import app.observers.SubscriberImpl
import app.ordering.NameComparator
import app.resolve.TypeParameterLookup
import app.scopes.FilterKind
import app.streams.StreamHolder
import app.support.ClassMembers
import app.support.Members
import app.support.MembersHolder
import app.types.ClassTypeConstructor
import app.typesource.ResultSource
import app.typesource.SuperTypeSource
import app.typesource.SuperTypeWrapper
import app.typesource.TypeSource
import app.util.CommonUtils
import app.viewhost.ViewHost
import app.wallet.ui.AccountLoadFunction
import app.wallet.ui.AccountState
import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.cancel

// Function0 lambda whose behaviour is selected by [kind]; [opcode] is its captured value.
class MultiActionFunction0(
    @JvmField val `opcode`: Any?,
    @JvmField val kind: Int,
) : Lambda<Any?>(0), Function0<Any?> {

    override fun invoke(): Any? {
        return when (kind) {
            0 -> SheetHelper.create(opcode as SheetHelper)
            1 -> {
                (opcode as ViewCoroutineScope).parentScope.cancel()
                Unit
            }
            2 -> {
                val state = opcode as AccountState
                // The loader gets a success function and an error function. The error one is
                // MultiActionFunction1 kind 1, which shows the error's localized message on the
                // state and logs the error.
                state.loader.execute(AccountLoadFunction(state, 0), MultiActionFunction1(state, 1))
                Unit
            }
            3 -> CommonUtils.fromContext(opcode as Context)
            4 -> {
                // Supertypes of the held class descriptor.
                val holder = opcode as ClassDescriptorHolder
                val classDescriptor = holder.classDescriptor
                (classDescriptor.typeConstructor as ClassTypeConstructor).supertypes
            }
            5 -> {
                // Sealed subclasses: listed indices first, otherwise collected from the enclosing scopes.
                val descriptor = opcode as ProtoClassDescriptor
                // A class that is not sealed has no subclasses and gets an empty list. For a
                // sealed class, subclass names listed in its proto are used when there are any.
                // Otherwise subclasses are collected from the enclosing package scope and the
                // inner-classes scope.
                val sealedKind = descriptor.sealedKind
                val sealed = SealedKind.SEALED
                val subclasses: Any?
                if (sealedKind != sealed) {
                    subclasses = emptyList<Any?>()
                } else {
                    val fqNames = descriptor.classProto.sealedSubclassNames
                    if (!fqNames.isEmpty()) {
                        val list = ArrayList<Any?>()
                        // Each element is an index that the name resolver turns into a class id. A
                        // class the components cannot find is skipped, so the list can be shorter
                        // than the listed names.
                        for (index in fqNames) {
                            val context = descriptor.context
                            val components = context.components
                            val nameResolver = context.nameResolver
                            val found = components.findClass(CommonUtils.classIdOf(nameResolver, index))
                            if (found != null) {
                                list.add(found)
                            }
                        }
                        subclasses = list
                    } else {
                        if (sealedKind != sealed) {
                            subclasses = emptyList<Any?>()
                        } else {
                            // A LinkedHashSet drops a class met in both scopes and keeps the
                            // first-found order. The package scope is searched only when the
                            // container is a PackageRef, but the inner-classes scope is always
                            // searched.
                            val result = LinkedHashSet<Any?>()
                            val container = descriptor.container
                            if (container is PackageRef) {
                                org.slf4j.helpers.k_2.L(descriptor, result, container.memberScope(), false)
                            }
                            val innerScope = descriptor.unsubstitutedInnerClassesScope
                            org.slf4j.helpers.k_2.L(descriptor, result, innerScope, true)
                            // The collected set is turned into the result together with a
                            // NameComparator.
                            subclasses = kotlin.collections.CollectionsKt.i0(NameComparator(0), result)
                        }
                    }
                }
                subclasses
            }
            6 -> opcode as FieldDescriptor
            7 -> SuperTypeWrapper(opcode as SuperTypeSource)
            8 -> (opcode as TypeSource).value()
            9 -> {
                val source = opcode as ResultSource
                // The source is applied to its own stored argument, so this branch needs no
                // outside input.
                source.compute(source.argument)
            }
            10 -> {
                val holder = opcode as StreamHolder
                // The subscriber is attached to the holder's source before it is returned, so the
                // caller gets one that is already subscribed.
                val subscriber = SubscriberImpl<Any?>()
                (holder.source as EventSource).subscribe(subscriber)
                subscriber
            }
            11 -> {
                val host = opcode as ViewHost
                val view = host.view
                // The release block gets the view before the host is detached, so it still runs
                // against the attached view.
                host.releaseBlock.invoke(view)
                ViewHost.detach(host)
                Unit
            }
            12 -> {
                val holder = opcode as MembersHolder
                val desc = holder.reflectClass
                // Every type parameter of the class must resolve through the context's resolver.
                // If one does not, an AssertionError is thrown instead of the list holding a null.
                desc.typeParameters.map { param ->
                    (holder.context.typeParameterResolver as TypeParameterLookup).resolve(param) ?: throw AssertionError(
                        "Parameter $param surely belongs to class $desc, so it must be resolved",
                    )
                }
            }
            13 -> {
                val scope: Members = opcode as ClassMembers
                // The declared names and inherited names of the class members are passed together
                // to one call, which builds the result.
                kotlin.collections.j0_2.e(scope.declaredNames(), scope.inheritedNames())
            }
            14 -> (opcode as Members).computeDescriptors(FilterKind.DEFAULT, null)
            15 -> {
                // A null opcode is allowed: nothing runs and Unit is still returned.
                val action = opcode as Function0<Unit>?
                action?.invoke()
                Unit
            }
            16 -> {
                (opcode as ActionFunction0).invoke()
                Unit
            }
            else -> {
                (opcode as DeferredTask).invoke()
                Unit
            }
        }
    }
}
