/*
 * Writes a SelectionHandleInfo into the semantics config under selectionChange. isStart picks the
 * start or end handle, and isLeft picks the left or right mouse button. The position is read once
 * from state and supplies both the position and its offset.
 */
package app.flow2

import app.compose.layout.HandleKind
import app.selection.Tracer

class SelectionUpdater(private val state: app.flow2.SelectionState, private val isStart: Boolean, private val isLeft: Boolean) : kotlin.jvm.internal.Lambda<kotlin.Unit>(1), kotlin.jvm.functions.Function1<Any?, kotlin.Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?) {
        val scope = p1 as app.semantics.ChannelScope
        val pos = state.position()
        (scope as app.semantics.PropertyConfig).set(
            SelectionActions.selectionChange,
            SelectionHandleInfo(if (isStart) HandleKind.SelectionStart else HandleKind.SelectionEnd, pos, if (isLeft) MouseButton.Left else MouseButton.Right, Tracer.toOffset(pos))
        )
    }
}
