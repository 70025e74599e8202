package app.dispatch

import focus.FocusTarget

/** A predicate that accepts every focus target. */
object AlwaysTrueFunction : Function1<FocusTarget, Boolean> {
    /**
     * The argument is never inspected, so no target is rejected.
     */
    override fun invoke(key: FocusTarget): Boolean = true
}
