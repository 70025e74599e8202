/*
 * Input-event predicate that answers false for every event.
 */
package app.dispatch

import app.input.InputEvent

object ConstantFalseFunction : Function1<InputEvent, Boolean> {
    override fun invoke(v: InputEvent): Boolean = false
}
