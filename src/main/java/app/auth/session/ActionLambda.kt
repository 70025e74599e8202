/*
 * Dispatches a single-argument callback to one of nine bodies chosen by kind, each reading its
 * inputs by casting receiver, action and the call argument to the types that body expects. The
 * bodies are unrelated to one another: a subscription log line, mapping a database cursor row
 * through column adapters, building an enter transition, updating a host view position, a type-use
 * qualifier test, a signature declaration, choosing a size animation spec, touch dispatch and
 * draining an accumulated delta. A kind paired with objects of the wrong types fails with
 * ClassCastException, so whoever creates an instance must match kind to its objects.
 */
package app.auth.session

import app.db.query.ColumnAdapter
import android.view.MotionEvent
import androidx.compose.runtime.A1_2
import animspec.AnimationSpecs
import animspec.FadeSpec
import animspec.OffsetSpec
import animspec.SizeSpec
import animspec.TransitionSegment
import annotationargs.AnnotationArguments
import annotationargs.QualifierApplicability
import builtins.BuiltinAnnotations
import builtins.BuiltinTypes
import dao.JsonRpcDao
import app.message.convert.Cursor
import dbcursor.CursorReader
import deserialization.classes.ClassDataFinder
import enhancement.PredefinedQualifiers
import enhancement.QualifierContext
import enhancement.SignatureBuilder
import enhancement.TypeWithDefaults
import gesture.DeltaAccumulator
import javamodel.AnnotationModel
import javamodel.TargetKind
import kotlin.jvm.internal.Lambda
import lambdas.OffsetLambda
import layoutnode.LayoutNodeHandle
import model.Topic
import navanim.SlideOffset
import app.support.Scope
import storage.SessionRowMapper
import touch.DispatchState
import touch.TouchFilter
import transition.ContentTransitionScope
import transition.EnterSpec
import transition.SizeModifier
import transition.SizeTransformSpec
import transition.SlideSpec
import transition.TransitionData
import transition.Transitions
import types.SupertypeRef
import unit.PackedSize
import viewinterop.HostView
import viewinterop.HostViews

// Runs one of several callbacks, selected by [kind].
class ActionLambda(
    val kind: Int,
    val receiver: Any?,
    val action: Any?,
) : Lambda<Any?>(1), (Any?) -> Any? {
    override fun invoke(arg: Any?): Any? {
        return when (kind) {
            // Logs a successful subscription on the session topic held in action; the call
            // argument is not used.
            0 -> {
                (receiver as SessionApprovalHandler).logger.log("Session proposal approval subscribed on session topic: ${action as Topic}")
                Unit
            }
            1 -> {
                // Columns are read by fixed index 0 to 5 and passed to the mapper in that order;
                // every column except 2 is asserted non-null, so a NULL in any of them throws
                // NullPointerException.
                val cursor = arg as Cursor
                val adapters = (action as JsonRpcDao).adapters
                val mapper = receiver as SessionRowMapper
                val reader = cursor as CursorReader
                val rowId = reader.getLong(0)!!
                val column1 = reader.getString(1)!!
                val column2Text = reader.getString(2)
                // Column 2 is optional: a NULL stays null rather than being decoded, and a present
                // value must decode to a List.
                val column2 = if (column2Text != null) {
                    (adapters.column2Adapter as ColumnAdapter<Any?, String>).decode(column2Text) as List<*>
                } else {
                    null
                }
                val column3Adapter = adapters.column3Adapter as ColumnAdapter<Any?, String>
                val column3 = column3Adapter.decode(reader.getString(3)!!)
                val column4Adapter = adapters.column4Adapter as ColumnAdapter<Any?, String>
                val column4 = column4Adapter.decode(reader.getString(4)!!)
                val column5Adapter = adapters.column5Adapter as ColumnAdapter<Any?, String>
                mapper.invoke(rowId, column1, column2, column3, column4, column5Adapter.decode(reader.getString(5)!!))
            }
            2 -> {
                val offsetSpec = receiver as OffsetSpec
                val slideOffset = OffsetLambda(SlideOffset.instance, 1)
                // The slide-in enter spec is combined with a fade-in built from the FadeSpec held
                // in action.
                EnterSpec(TransitionData(null, SlideSpec(slideOffset, offsetSpec), null, null, null, 61))
                    .combine(Transitions.fadeInWith(action as FadeSpec, 2))
            }
            3 -> {
                HostViews.updatePosition(receiver as HostView, action as LayoutNodeHandle)
                Unit
            }
            4 -> {
                val context = receiver as QualifierContext
                val type = (action as TypeWithDefaults).type
                val annotation = arg as AnnotationModel
                // A Scope annotation counts at once when it is type-use or when the context
                // applies to type parameter bounds.
                if (annotation is Scope) {
                    if (annotation.isTypeUse || context.applicability == QualifierApplicability.TYPE_PARAMETER_BOUNDS) {
                        return true
                    }
                }
                // Otherwise the annotation counts only on a type whose classifier primitiveKindOf
                // recognizes, and only if its target argument lists TYPE; for example targets
                // FIELD and TYPE on such a type return true, while FIELD alone falls through to
                // false.
                if (type != null) {
                    val classifier = (type as SupertypeRef).typeConstructor().declaration()
                    if (classifier != null && BuiltinTypes.primitiveKindOf(classifier) != null) {
                        val targetArgument = AnnotationArguments.find(annotation, BuiltinAnnotations.target)
                        if (targetArgument != null) {
                            val targetNames = AnnotationArguments.enumNames(targetArgument, false)
                            if (targetNames.isNotEmpty()) {
                                for (name in targetNames) {
                                    if (name as String == TargetKind.TYPE.name) {
                                        return true
                                    }
                                }
                            }
                        }
                    }
                }
                false
            }
            5 -> {
                val builder = arg as SignatureBuilder
                // Declares a non-null parameter of the type named by receiver and a return type
                // named by action that is neither platform nor nullable.
                builder.parameter(receiver as String, PredefinedQualifiers.NOT_NULLABLE)
                builder.returns(action as String, PredefinedQualifiers.NOT_PLATFORM, PredefinedQualifiers.NOT_NULLABLE)
                Unit
            }
            6 -> {
                val segment = arg as TransitionSegment
                val targetSizes = (receiver as ContentTransitionScope).targetSizes
                // A state with no recorded size is treated as packed value 0, for both the source
                // and the target state.
                val fromSize = targetSizes.get(segment.fromState()) as A1_2<*>?
                var toPacked = 0L
                val fromPacked = if (fromSize != null) (fromSize.value as PackedSize).packedValue else 0L
                val toSize = targetSizes.get(segment.toState()) as A1_2<*>?
                if (toSize != null) {
                    toPacked = (toSize.value as PackedSize).packedValue
                }
                val sizeTransform = (action as SizeModifier).sizeTransform.value as SizeTransformSpec?
                if (sizeTransform != null) {
                    // The size transform's own spec for these two sizes takes priority; with no
                    // transform, or when it returns null, a spring spec is the fallback.
                    val spec = sizeTransform.sizeAnimationSpec.invoke(PackedSize(fromPacked), PackedSize(toPacked)) as SizeSpec?
                    if (spec != null) {
                        return spec
                    }
                }
                AnimationSpecs.springSpec(0.0f, 0.0f, null, 7)
            }
            7 -> {
                val event = arg as MotionEvent
                val filter = action as TouchFilter
                // This branch records whether the filter accepted the event, as Dispatching or
                // NotDispatching, only on ACTION_DOWN; every later event is forwarded and its
                // result is ignored.
                if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                    val finder = receiver as ClassDataFinder
                    finder.state = if (filter.onTouchEvent.invoke(event) as Boolean) {
                        DispatchState.Dispatching
                    } else {
                        DispatchState.NotDispatching
                    }
                } else {
                    filter.onTouchEvent.invoke(event)
                }
                Unit
            }
            else -> {
                (arg as Number).toLong()
                val accumulator = receiver as DeltaAccumulator
                val delta = accumulator.pendingDelta
                // The accumulator is zeroed before the action runs, so the action receives
                // everything collected since the previous call, and anything added while it runs
                // is not cleared by this call.
                accumulator.pendingDelta = 0.0f
                (action as (Float) -> Any?).invoke(delta)
                Unit
            }
        }
    }
}
