/*
 * Bundles twenty-one one-argument actions in one Function1, and kind chooses which one runs, with
 * opcode as the captured value and the argument as the input. Branches handle UI events: pager
 * cleanup, IME actions, slider changes, focus, back presses, touches, layout placement and sizing.
 * Others handle data work, such as binding a SQL argument, loading serialized functions by name,
 * cutting supertype loops, filtering members and building colors. Kind 1 is the error callback
 * that MultiActionFunction0 kind 2 gives to the account loader.
 */
package app.dispatch

import android.view.MotionEvent
import app.adapter.LoopReportFunction
import app.animation.ScaleRange
import app.backhandler.DeferredAction
import app.colors.ColorSpaceRef
import app.colors.ColorSpaceTable
import app.compose.layout.ProtoStreamReader
import app.compose.layout.TextFieldStateHolder
import app.deserialization.ScopeOwner
import app.focus.FocusMover
import app.focus.FocusStateHolder
import app.focusui.FocusFlow
import app.focusui.FocusUiState
import app.gesture.TimedAction
import app.graphics.ColorUtils
import app.graphics.ColorValue
import app.input.ImeEvent
import app.input.PagerCallbackState
import app.layout.LayoutMeasure
import app.layout.LayoutPlacer
import app.layout.Size2
import app.lists.Lists
import app.lookup.Location2
import app.metadata.SqlArgs
import app.names.Identifier
import app.navhost.BackStackController
import app.navhost.Destination
import app.navigation.NavRoute
import app.pointer.TouchHolder
import app.proto.FunctionProto
import app.ranges.RangeMath
import app.reflect.ClassTypeRef
import app.reflect.MemberRef
import app.reflect.ParamRef
import app.reflect.ParamTypeRef
import app.results.Result2
import app.scopes.ScopeRef
import app.sequences.SequenceFactory
import app.sequences.SequenceOps
import app.slider.SliderModel
import app.support.MemberFilter
import app.text.Layout2
import app.types.SupertypeNeighbors
import app.types.SupertypesHolder
import app.types.TypeConstructorHolder
import app.unit.PxConverter
import app.values.SqlStatement
import app.wallet.navigation.Navigator
import app.wallet.ui.AccountState
import java.io.ByteArrayInputStream
import java.lang.reflect.Method
import kotlin.jvm.internal.Lambda

// Function1 lambda whose behaviour is selected by [kind]; [opcode] is its captured value.
class MultiActionFunction1(
    @JvmField val `opcode`: Any?,
    @JvmField val kind: Int,
) : Lambda<Any?>(1), Function1<Any?, Any?> {

    override fun invoke(p1: Any?): Any? {
        return when (kind) {
            0 -> {
                // Any pending handle is released and then cleared first, so a second call cannot
                // release it twice.
                val state = p1 as PagerCallbackState
                val pending = state.pendingHandle
                if (pending != null) {
                    state.release(pending)
                    state.pendingHandle = null
                }
                val holder = opcode as LazyListHolder
                val entries = holder.entries
                val content = entries.content
                val size = entries.size
                // Linear search for the first entry equal to the state; index ends as -1 when none
                // matches. For example, entries [a, state, b] give index 1, which is removed and
                // leaves size 2, so onEmpty is not called.
                var index = 0
                while (true) {
                    if (index >= size) {
                        index = -1
                        break
                    }
                    if (content[index] == state) {
                        break
                    }
                    index++
                }
                if (index >= 0) {
                    entries.removeAt(index)
                }
                // onEmpty runs whenever the list is empty after the call, even if the state was
                // not found because the list was already empty.
                if (entries.size == 0) {
                    holder.onEmpty.invoke()
                }
                Unit
            }
            1 -> {
                val error = p1 as Throwable
                val state = opcode as AccountState
                // The localized message may be null for some throwables; the full throwable is
                // still passed to the logger.
                state.showError(error.localizedMessage)
                state.logger.error(error)
                Unit
            }
            2 -> {
                val destination = (p1 as Destination)
                // Returns true only when the destination's id is not yet a key in the controller's
                // back-stack map.
                !(opcode as BackStackController).backStackIds.containsKey(destination.id)
            }
            3 -> {
                val action = (p1 as ImeEvent).value
                val runner = (opcode as TextFieldStateHolder).keyboardActionRunner
                // 7, 2, 6, 5, 3 and 4 yield their handler (onDone, onGo, onNext, onPrevious,
                // onSearch and onSend). 0 and 1 yield null, and any other code throws
                // IllegalStateException.
                val handler = if (action == 7) {
                    runner.keyboardActions().onDone
                } else if (action == 2) {
                    runner.keyboardActions().onGo
                } else if (action == 6) {
                    runner.keyboardActions().onNext
                } else if (action == 5) {
                    runner.keyboardActions().onPrevious
                } else if (action == 3) {
                    runner.keyboardActions().onSearch
                } else {
                    if (action == 4) {
                        runner.keyboardActions().onSend
                    } else if (action != 1 && action != 0) {
                        throw IllegalStateException("invalid ImeAction")
                    } else {
                        null
                    }
                }
                val handled: Unit?
                if (handler != null) {
                    handler.invoke(runner)
                    handled = Unit
                } else {
                    handled = null
                }
                // Fall back to the default behaviour when no handler consumed the action.
                if (handled == null) {
                    // Only three codes have a default: 6 moves focus with direction 1, 5 with
                    // direction 2, and 7 hides the keyboard when a controller is present. For
                    // example, action 6 with no onNext handler calls moveFocus(1), while codes 2,
                    // 3, 4, 0 and 1 do nothing more.
                    if (action == 6) {
                        (runner.focusManager as FocusMover).moveFocus(1)
                    } else if (action == 5) {
                        (runner.focusManager as FocusMover).moveFocus(2)
                    } else if (action == 7) {
                        val keyboard = runner.keyboardController
                        if (keyboard != null) {
                            (keyboard as KeyboardController).hide()
                        }
                    }
                }
                Unit
            }
            4 -> {
                // The measured layout is placed at offset (0, 0) through the captured placer.
                LayoutMeasure.place(p1 as LayoutMeasure, opcode as LayoutPlacer, 0, 0)
                Unit
            }
            5 -> (opcode as PxConverter).toPx(androidx.compose.material.a_2.a)
            6 -> {
                (opcode as Navigator).navigateTo(NavRoute.QR_CODE.path)
                Unit
            }
            7 -> {
                (p1 as SqlStatement).bind(0, (opcode as SqlArgs).id)
                Unit
            }
            8 -> {
                val name = p1 as Identifier
                val owner = opcode as ScopeOwner
                // Serialized function protos are looked up by name. If the name has no bytes, no
                // protos are parsed, and a null parse result also becomes an empty list.
                val protoBytes = owner.protoBytesByName
                val parser = FunctionProto.PARSER
                val scope = owner.scope
                val bytes = protoBytes[name]
                val list: List<*>
                if (bytes != null) {
                    val stream = ByteArrayInputStream(bytes)
                    list = SequenceOps.toList(SequenceFactory.generate(ProtoStreamReader(parser, stream, scope, 3)))
                        ?: emptyList<Any?>()
                } else {
                    list = emptyList<Any?>()
                }
                val functions = ArrayList<Any?>(list.size)
                for (proto in list) {
                    // Each parsed proto is loaded into a function through the scope's member
                    // loader, keeping the parse order.
                    functions.add(scope.context.memberLoader.loadFunction(proto as FunctionProto))
                }
                // The mutable list and the name go to the scope for its non-declared functions
                // before the list is compacted and returned.
                scope.addNonDeclaredFunctions(functions, name)
                Lists.compact(functions)
            }
            9 -> {
                val index = (p1 as Number).toInt()
                (opcode as List<*>)[index]
                null
            }
            10 -> {
                val value = (p1 as Number).toFloat()
                val model = opcode as SliderModel
                val range = model.valueRange
                // The value is clamped to the slider range first. For example, a range of 0 to 10
                // with an input of 12 gives 10, and if the current value is already 10 the result
                // is false and no callback runs.
                val clamped = RangeMath.clamp(value, range.start, range.end)
                val valueState = model.valueState
                val changed: Boolean
                if (clamped == (valueState as androidx.compose.runtime.k1_2).h()) {
                    changed = false
                } else {
                    if (clamped != (valueState as androidx.compose.runtime.k1_2).h()) {
                        // When the value changes, onValueChange gets the clamped value if it is
                        // set, and otherwise the model stores it itself. After that,
                        // onValueChangeFinished always runs and the branch returns true.
                        val onValueChange = model.onValueChange
                        if (onValueChange != null) {
                            onValueChange.invoke(clamped)
                        } else {
                            model.setValue(clamped)
                        }
                    }
                    model.onValueChangeFinished.invoke()
                    changed = true
                }
                changed
            }
            11 -> {
                val supertypes = p1 as SupertypesHolder
                val constructor = opcode as TypeConstructorHolder
                val loopChecker = constructor.loopChecker()
                var superTypes: Collection<*> = supertypes.allSupertypes
                // Loops are found through each supertype's neighbours, reported, and disconnected.
                val neighbors = SupertypeNeighbors(constructor)
                val reportLoop = LoopReportFunction(constructor, 9)
                superTypes = loopChecker.findLoopsInSupertypesAndDisconnect(constructor, superTypes, neighbors, reportLoop)
                // If removing loops leaves no supertypes, the constructor's default supertype is
                // used, or an empty collection if it has none.
                val empty = superTypes.isEmpty()
                var list: List<*>? = null
                if (empty) {
                    val defaultType = constructor.defaultSupertype()
                    val collection: Collection<*>? = if (defaultType != null) {
                        kotlin.collections.D_2.c(defaultType)
                    } else {
                        null
                    }
                    superTypes = collection ?: emptyList<Any?>()
                }
                // A collection that is not a List is turned into one first. The processed result
                // is stored on the holder as its supertypes without cycles.
                if (superTypes is List<*>) {
                    list = superTypes
                }
                val result = constructor.processSupertypes(list ?: kotlin.collections.CollectionsKt.o0(superTypes))
                supertypes.supertypesWithoutCycles = result
                Unit
            }
            // The classifier named by the captured identifier is looked up in the given scope,
            // with the lookup location set to built-ins.
            12 -> (p1 as ScopeRef).findClassifier(opcode as Identifier, Location2.FROM_BUILTINS)
            13 -> {
                val action = opcode as DeferredAction
                // The back action runs only while its state is enabled; otherwise the event is
                // ignored and Unit is returned.
                if (action.state.enabled) {
                    action.onBack.invoke()
                }
                Unit
            }
            14 -> {
                val result = p1 as Result2
                (opcode as Function1<Any?, Any?>).invoke(result.value)
                Unit
            }
            15 -> {
                val member = p1 as MemberRef
                val filter = opcode as MemberFilter
                // accepted stays false when the member filter rejects the member. An accepted
                // member is dropped only when its method is declared on an interface.
                var accepted = false
                // Keep the member unless it is an interface method shaped like
                // Object.equals / Object.hashCode / Object.toString.
                if ((filter.memberFilter as Function1<Any?, Any?>).invoke(member) as Boolean) {
                    val declaringClass = (member.member() as Method).declaringClass
                    val isObjectMethod: Boolean
                    if (declaringClass.isInterface) {
                        isObjectMethod = when (member.name().asString()) {
                            "equals" -> {
                                // equals counts as the Object method only when its first
                                // parameter's classifier is a class named java.lang.Object. With
                                // no parameter, or any other classifier, the member is kept.
                                val parameter = kotlin.collections.CollectionsKt.g0(member.valueParameters()) as ParamRef?
                                val type = parameter?.type
                                val classifierType = type as? ParamTypeRef
                                if (classifierType == null) {
                                    false
                                } else {
                                    val classifier = classifierType.classifier
                                    classifier is ClassTypeRef && classifier.fqName().asString() == "java.lang.Object"
                                }
                            }
                            "hashCode" -> (member.valueParameters() as ArrayList<*>).isEmpty()
                            "toString" -> (member.valueParameters() as ArrayList<*>).isEmpty()
                            else -> false
                        }
                    } else {
                        isObjectMethod = false
                    }
                    if (!isObjectMethod) {
                        accepted = true
                    }
                }
                accepted
            }
            16 -> {
                val sample = p1 as ScaleRange
                // v2 and v1 are clamped to 0..1, and v3 and v4 to -0.5..0.5, before the color is
                // built in the LAB table and converted to the captured color space. For example,
                // v3 = 0.8 becomes 0.5.
                val clampedL = sample.v2.coerceIn(0f, 1f)
                val clampedA = sample.v3.coerceIn(-0.5f, 0.5f)
                val clampedB = sample.v4.coerceIn(-0.5f, 0.5f)
                val clampedAlpha = sample.v1.coerceIn(0f, 1f)
                val color = ColorValue.convert(
                    ColorUtils.color(clampedL, clampedA, clampedB, clampedAlpha, ColorSpaceTable.LAB),
                    opcode as ColorSpaceRef,
                )
                ColorValue(color)
            }
            17 -> {
                val model = opcode as FocusFlow
                val focused = (p1 as FocusStateHolder).isFocused()
                val state = model.state
                // Compare-and-set loop: if another writer changes the state between the read and
                // the set, the copy is rebuilt from the new value, so that update is not
                // overwritten.
                while (true) {
                    val value = state.value
                    if (state.compareAndSet(value, FocusUiState.copyWith(value, null, focused, 1))) break
                }
                Unit
            }
            18 -> {
                val action = opcode as TimedAction
                // The trigger runs only while the action is enabled.
                if (action.enabled) {
                    action.onTrigger.invoke()
                }
                Unit
            }
            19 -> {
                val event = p1 as MotionEvent
                (opcode as TouchHolder).onTouchEvent.invoke(event)
                Unit
            }
            else -> {
                // The given size is stored as the layout state's coordinates.
                val size = p1 as Size2
                (opcode as Layout2).state.coordinates = size
                Unit
            }
        }
    }
}
