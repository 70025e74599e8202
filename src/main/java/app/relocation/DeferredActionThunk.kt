/*
 * Selects one of four deferred actions by kind, casting state and value to the types that action
 * needs. Kind 0 yields bounds, kind 1 hides a selection menu, kind 2 pops a back stack entry, and
 * any other kind passes an event to a callback.
 */
package app.relocation

import androidx.compose.runtime.n0_2
import androidx.compose.runtime.p1_2
import events.ScreenEvent
import geometry.Bounds
import menu.MenuState
import menu.MenuVisibility
import navigation.BackStackEntry
import navigator.NavigatorHost
import nodes.LayoutCoordinator
import rects.RectBuilders
import selection.SelectionController
import sizes.SizeConversions

class DeferredActionThunk(
    private val kind: Int,
    private val state: Any?,
    private val value: Any?,
) : () -> Any? {

    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                // Given bounds are returned unchanged. Otherwise an attached coordinator yields a
                // rect at offset 0 covering its full size, and a detached one yields null.
                val bounds = state as Bounds? ?: run {
                    val coordinator = value as LayoutCoordinator
                    if (coordinator.tailNode().isAttached) {
                        RectBuilders.fromOffsetAndSize(0L, SizeConversions.toSize(coordinator.size))
                    } else {
                        null
                    }
                }
                return bounds
            }

            // Hides the controller's menu first and then marks the menu state hidden, so both
            // agree afterwards.
            1 -> {
                val controller = value as SelectionController
                controller.hideMenu()
                val menuState = state as MenuState
                (menuState.state as p1_2<Any?>).setValue(MenuVisibility.HIDDEN)
                return Unit
            }

            2 -> {
                val host = state as NavigatorHost
                val entryState = value as n0_2<*>
                val navigationState = host.navigationState()
                val entry = entryState.value as BackStackEntry?
                navigationState.pop(entry!!, false)
                return Unit
            }

            else -> {
                val event = value as ScreenEvent
                val callback = state as (ScreenEvent) -> Unit
                callback.invoke(event)
                return Unit
            }
        }
    }
}
