/*
 * Runs one of eighteen unrelated single-argument actions on the captured target, chosen by the
 * integer kind, with any unmatched kind running the final branch that places a list of placeables.
 * Kind 0 is a drag handler for GridScrollState: it builds up a pending scroll amount, then either
 * shifts the current layout's visible items in place or asks for a full remeasure, and returns the
 * part of the delta that was used. The other kinds read query rows, bind statement parameters,
 * erase type parameter bounds, build package views, place layouts, open a web socket, report
 * errors, or forward to wrapped functions.
 */
package app.lazy.scroll

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.runtime.n0_2
import androidx.compose.runtime.p1_2
import attributes.ErasureTypeAttributes
import com.valtatix.android.internal.common.scope
import descriptors.ModuleContainer
import descriptors.ModuleDescriptor
import descriptors.TypeParameterDescriptor
import deserialization.TypeDeserializer
import deserialized.DeserializedTypeAlias
import erasure.UpperBoundEraser
import filters.TypeFilter
import geometry.PackedOffset
import input.InputChange
import kotlin.jvm.internal.Lambda
import kotlin.math.abs
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import moduleimpl.DefaultPackageViewFactory
import moduleimpl.EmptyPackageFragment
import moduleimpl.LazyPackageView
import moduleimpl.ModuleImpl
import names.FqName
import network.RequestState
import numbers.Rounding
import offsets.ItemOffsets
import okhttp3.OkHttpClient
import okhttp3.Request
import org.slf4j.helpers.k_2
import placement.Placeable
import placement.PlacementScope
import projections.ErasureProjections
import app.db.query.Query
import records.RecordKey
import relay.ErrorReportTask
import relay.RelayClient
import resolving.NameResolverUtils
import selection.DragHandler
import socket.SocketConnector
import socketconfig.SocketConfig
import sqldb.QueryValue
import sqldb.Statement
import sqldriver.DriverCursor
import transform.Transformer
import typeutils.TypeUtils
import types.ConstructorSubstitution
import types.ErasureKey
import types.KotlinType
import types.StarProjections
import types.TypeSubstitutor

public class DispatchLambda(
  @JvmField val target: Any?,
  @JvmField val kind: Int,
) : Lambda<Any?>(1), Function1<Any?, Any?> {
  /**
   * Wraps a function as kind 15, which converts any Number argument with toLong before calling it,
   * so 3.9f arrives as 3L.
   */
  public constructor(function: Function1<*, *>) : this(function as Any?, 15)

  @Suppress("UNCHECKED_CAST")
  override fun invoke(p0: Any?): Any? {
    when (kind) {
      0 -> {
        // The delta is negated on entry and negated again on return, so the state works in the
        // opposite sign to the caller; a return of 0 means nothing was used.
        var result = -(p0 as Number).toFloat()
        val state = target as GridScrollState
        // A delta toward an end the state cannot scroll to is dropped whole: a negative value with
        // no forward room, or a positive one with no backward room.
        if ((result < 0.0f && !state.canScrollForward()) || (result > 0.0f && !state.canScrollBackward())) {
          result = 0.0f
        } else {
          // Each call clears any remainder above 0.5 before it returns, so on entry only a
          // sub-half-pixel remainder is expected to carry over from the previous drag.
          check(abs(state.scrollToBeConsumed) <= 0.5f) { "entered drag with non-zero pending scroll: ${state.scrollToBeConsumed}" }
          state.scrollToBeConsumed += result
          // Small deltas add up until they pass half a pixel; for example, 0.3 and then 0.3 leave
          // 0.3 pending after the first call and reach 0.6 on the second, which enters this block.
          if (abs(state.scrollToBeConsumed) > 0.5f) {
            val layoutInfo = (state.layoutInfoState as p1_2<*>).value as MeasureResult
            // Holds the pending amount from before the layout is applied, so pendingScrollPx minus
            // the state's value afterwards is the amount passed to notifyPrefetch on both paths.
            val pendingScrollPx = state.scrollToBeConsumed
            val scrollToBeConsumed = Rounding.roundToInt(pendingScrollPx)
            val viewportEndContentPadding = layoutInfo.viewportEndOffset
            val viewportStartContentPadding = layoutInfo.viewportStartOffset
            val beyondBoundsItemCount = layoutInfo.orientation
            val visibleItemsInfo = layoutInfo.visibleItemsInfo
            // Try to shift the visible items in place; otherwise fall back to a full remeasure
            run applyWithoutRemeasure@{
              // The in-place shift needs a layout that is not flagged for remeasure and that has
              // at least one visible item.
              if (!layoutInfo.remeasureNeeded && !visibleItemsInfo.isEmpty()) {
                val viewportSize = layoutInfo.firstVisibleItem
                if (viewportSize != null) {
                  // This is the first item's offset after the shift, and it must stay inside that
                  // item's size with spacing. With offset 10 and a shift of 4 it becomes 6, which
                  // passes for a 50px item, while a shift of -45 gives 55, which fails and forces
                  // a remeasure.
                  val oldIndex = layoutInfo.firstVisibleItemScrollOffset - scrollToBeConsumed
                  if (oldIndex >= 0 && oldIndex < viewportSize.mainAxisSizeWithSpacings) {
                    val firstItem = visibleItemsInfo.first() as PositionedItem
                    val lastItem = visibleItemsInfo.last() as PositionedItem
                    // The first and last items must each have more margin past the content padding
                    // than the shift, and the smaller of the two margins decides. Otherwise new
                    // items would enter the viewport and the stored layout could not be reused.
                    val fits = if (scrollToBeConsumed < 0) {
                      min(ItemOffsets.mainAxisOffset(firstItem, beyondBoundsItemCount) + firstItem.mainAxisSizeWithSpacings - viewportStartContentPadding,
                        ItemOffsets.mainAxisOffset(lastItem, beyondBoundsItemCount) + lastItem.mainAxisSizeWithSpacings - viewportEndContentPadding) > -scrollToBeConsumed
                    } else {
                      min(viewportStartContentPadding - ItemOffsets.mainAxisOffset(firstItem, beyondBoundsItemCount),
                        viewportEndContentPadding - ItemOffsets.mainAxisOffset(lastItem, beyondBoundsItemCount)) > scrollToBeConsumed
                    }
                    if (fits) {
                      layoutInfo.firstVisibleItemScrollOffset -= scrollToBeConsumed
                      val itemsSize = visibleItemsInfo.size
                      for (index in 0..itemsSize - 1) {
                        val viewport = visibleItemsInfo.get(index) as PositionedItem
                        val packedOffset = viewport.offset
                        // The packed offset holds x in the high 32 bits and y in the low 32 bits.
                        // Only the main axis moves by the scroll amount: y in a vertical grid, x in
                        // a horizontal one.
                        val vertical = layoutInfo.orientation == Orientation.Vertical
                        viewport.offset = k_2.f((packedOffset shr 32).toInt() + if (vertical) 0 else scrollToBeConsumed,
                          (packedOffset and 0xffffffffL).toInt() + if (vertical) scrollToBeConsumed else 0)
                        val annotatedStringsSize = viewport.placeables.size
                        for (index in 0..annotatedStringsSize - 1) {
                          viewport.animator.findAnimation(index, viewport.key)
                        }
                      }
                      // Records the whole-pixel amount that this in-place path applied.
                      layoutInfo.consumedScroll = scrollToBeConsumed
                      if (!layoutInfo.canScrollBackward && scrollToBeConsumed > 0) {
                        layoutInfo.canScrollBackward = true
                      }
                      // The existing measure result is reapplied and only the placement
                      // invalidator is written, so items move without measuring again.
                      state.applyMeasureResult(layoutInfo, true)
                      state.placementInvalidator.setValue(Unit)
                      state.notifyPrefetch(pendingScrollPx - state.scrollToBeConsumed, layoutInfo)
                      return@applyWithoutRemeasure
                    }
                  }
                }
              }
              // If no remeasurement handle is set, nothing is remeasured here, but prefetch is
              // still told about the scroll against the current layout.
              val recompose = state.remeasurement
              if (recompose != null) recompose.forceRemeasure()
              state.notifyPrefetch(pendingScrollPx - state.scrollToBeConsumed, state.layoutInfo())
            }
          }
          // A leftover above half a pixel counts as unused. It is taken off the result and
          // cleared, so a delta of 5.0 with 2.0 left over returns -3.0.
          if (!(abs(state.scrollToBeConsumed) <= 0.5f)) {
            result = result - state.scrollToBeConsumed
            state.scrollToBeConsumed = 0.0f
          }
        }
        return -result
      }
      1 -> {
        val it = p0 as InputChange
        return (target as Transformer).transform(it.value)
      }
      2 -> {
        val cursor = p0 as DriverCursor
        val query = target as Query
        // The cursor is advanced until next() reports false, and each row is mapped in order, so
        // an empty cursor gives a QueryValue holding an empty list.
        val cursorCheck = cursor.next()
        val values = ArrayList<Any?>()
        if (cursorCheck.value as Boolean) {
          values.add(query.mapper.invoke(cursor))
          while (cursor.next().value as Boolean) {
            values.add(query.mapper.invoke(cursor))
          }
        }
        return QueryValue(values)
      }
      3 -> {
        // Returns the captured type and ignores the argument.
        return target as KotlinType
      }
      4 -> {
        val packedValue = (p0 as PackedOffset).packedValue
        (target as DragHandler).onDrag(packedValue)
        return Unit
      }
      5 -> {
        (target as RequestState).failed = true
        return Unit
      }
      6 -> {
        (target as Function0<Unit>).invoke()
        return Unit
      }
      7 -> {
        val id = (p0 as Number).toInt()
        val upperLevel = (target as TypeDeserializer).context
        // The id is resolved through the context's name resolver. A local class id, or a lookup
        // result that is not a DeserializedTypeAlias, yields null.
        val classFromNI = NameResolverUtils.getClassId(upperLevel.nameResolver, id)
        if (!classFromNI.isLocal) {
          val result = k_2.R(upperLevel.components.moduleDescriptor, classFromNI)
          if (result is DeserializedTypeAlias) {
            return result
          }
        }
        return null
      }
      8 -> {
        val clearStatements = p0 as Statement
        val applicationId = target as RecordKey
        // Binds the key's value at parameter index 0 and leaves the rest of the statement
        // unchanged.
        clearStatements.bind(0, applicationId.value)
        return Unit
      }
      9 -> {
        val key = p0 as ErasureKey
        val eraser = target as UpperBoundEraser
        val typeParameter = key.typeParameter
        val typeAttr = key.typeAttr
        val visited = typeAttr.visitedTypeParameters
        // A type parameter that is already in the visited set is part of a cycle, so the erased
        // default type is returned instead of recursing again.
        return if (visited != null && visited.contains(typeParameter.original())) {
          eraser.erasedDefaultType(typeAttr)
        } else {
          val defaultType = typeParameter.defaultType()
          val erasedTypeParameters = LinkedHashSet<TypeParameterDescriptor>()
          // Collects the type parameters reachable from the default type into an insertion-ordered
          // set that seeds the substitution.
          TypeUtils.extractTypeParameters(defaultType, defaultType, erasedTypeParameters, visited)
          // Each collected parameter's constructor maps either to a star projection, if it was
          // already visited, or to a projection of its erased upper bound computed with this type
          // parameter added to the visited set, which stops the recursion from reaching it again.
          val starProjections = erasedTypeParameters.associateBy({ it.typeConstructor() }) { parameter ->
            if (visited != null && visited.contains(parameter)) {
              StarProjections.makeStarProjection(parameter, typeAttr)
            } else {
              val visitedSoFar = typeAttr.visitedTypeParameters
              ErasureProjections.computeProjection(parameter, typeAttr, eraser,
                eraser.erasedUpperBound(parameter,
                  ErasureTypeAttributes.copyWith(typeAttr, null, false,
                    if (visitedSoFar != null) visitedSoFar + typeParameter else setOf(typeParameter), null, 47)))
            }
          }
          val substitutor = TypeSubstitutor.create(ConstructorSubstitution(starProjections))
          val upperBounds = typeParameter.upperBounds
          val computedBounds = eraser.substituteUpperBounds(substitutor, upperBounds, typeAttr)
          // Exactly one substituted bound is returned. No bounds fall back to the erased default
          // type, and more than one throws IllegalArgumentException.
          if (!computedBounds.elements.isEmpty()) {
            if (computedBounds.size != 1) {
              throw IllegalArgumentException("Should only be one computed upper bound if no need to intersect all bounds")
            }
            computedBounds.single() as KotlinType
          } else {
            eraser.erasedDefaultType(typeAttr)
          }
        }
      }
      10 -> {
        // True only when the argument is an instance of the filter's type, so null gives false.
        return (target as TypeFilter).type.isInstance(p0)
      }
      11 -> {
        val fqName = p0 as FqName
        return EmptyPackageFragment((target as ModuleContainer).module as ModuleDescriptor, fqName)
      }
      12 -> {
        // Places the captured placeable at offset (0, 0) in the given scope.
        PlacementScope.place(p0 as PlacementScope, target as Placeable, 0, 0)
        return Unit
      }
      13 -> {
        val fqNamePosition = p0 as FqName
        val module = target as ModuleImpl
        val factory = module.packageViewFactory
        val storageManager = module.storageManager
        factory as DefaultPackageViewFactory
        return LazyPackageView(module, fqNamePosition, storageManager)
      }
      14 -> {
        val context = target as SocketConnector
        val factory = context.factory
        val listener = context.listener
        val config = factory.config as SocketConfig
        // The request URL comes from the factory's SocketConfig, and the web socket is opened on
        // the factory's OkHttpClient with the connector's listener.
        val request = Request.Builder().url(config.url).build()
        (factory.client as OkHttpClient).newWebSocket(request, listener)
        return Unit
      }
      15 -> {
        val longValue = (p0 as Number).toLong()
        return (target as Function1<Long, Any?>).invoke(longValue)
      }
      16 -> {
        val error = p0 as Throwable
        // Launches an ErrorReportTask for the throwable in the shared scope and returns without
        // waiting for it.
        scope.launch(block = ErrorReportTask(target as RelayClient, error, null) as suspend CoroutineScope.() -> Unit)
        return Unit
      }
      17 -> {
        val floatValue = (p0 as Number).toFloat()
        // Calls the function held in the target's current value, so a new value is picked up on
        // the next call.
        return ((target as n0_2<*>).value as Function1<Float, Float>).invoke(floatValue)
      }
      else -> {
        // Places every list element relatively at (0, 0), in list order; an element that is not a
        // Placeable throws ClassCastException.
        val placementScope = p0 as PlacementScope
        val list = target as ArrayList<*>
        val sizeList = list.size
        for (index in 0..sizeList - 1) {
          PlacementScope.placeRelative(placementScope, list.get(index) as Placeable, 0, 0)
        }
        return Unit
      }
    }
  }
}
