/*
 * Places the captured item at the origin of the given PlaceScope, choosing placeRelative for
 * eventType 0, placeAt with packed offset 0L for 1, and place for every other value.
 */
package app.compose.layout

import app.placement.PlaceScope
import app.placement.PlaceableItem
import kotlin.jvm.internal.t_2

// eventType 에 맞는 배치 함수로 whenFired 를 (0, 0) 에 놓는다.
class LayoutPlacer(whenFired: PlaceableItem, eventType: Int) : t_2<Any?>(1), Function1<Any?, Any?> {
    @JvmField
    val eventType: Int = eventType
    @JvmField
    val whenFired: PlaceableItem = whenFired

    override operator fun invoke(layerToAddTo: Any?): Any? {
        when (eventType) {
            0 -> PlaceScope.placeRelative(layerToAddTo as PlaceScope, whenFired, 0, 0)
            1 -> PlaceScope.placeAt(layerToAddTo as PlaceScope, whenFired, 0L)
            // Any unknown eventType falls back to place.
            2 -> PlaceScope.place(layerToAddTo as PlaceScope, whenFired, 0, 0)
            else -> PlaceScope.place(layerToAddTo as PlaceScope, whenFired, 0, 0)
        }
        return Unit
    }
}
