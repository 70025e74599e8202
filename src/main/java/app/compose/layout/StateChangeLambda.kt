/*
 * Reacts to focus changes of a text field by updating its stored focus flag. It then starts or
 * ends the text input session. On gaining focus it launches a CursorRectCoroutine to bring the
 * cursor into view, and on losing focus it deselects. An event whose focus equals the stored flag
 * changes nothing.
 */
@file:Suppress("UNCHECKED_CAST")

package app.compose.layout

import androidx.compose.runtime.p1_2
import focus.FocusState
import focus.FocusStateImpl
import input.ImeOptions
import input.OffsetMapping
import input.TextFieldValue
import input.TextInputService
import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import scroll.BringIntoViewRequester
import textselection.SelectionManager

/** Reacts to focus changes of the text field. */
class StateChangeLambda(
    @JvmField val owner: TextFieldStateHolder,
    @JvmField val animate: Boolean,
    @JvmField val selection: TextInputService,
    @JvmField val text: TextFieldValue,
    @JvmField val offset: ImeOptions,
    @JvmField val mapper: OffsetMapping,
    @JvmField val keyboard: SelectionManager,
    @JvmField val scope: CoroutineScope,
    @JvmField val collector: BringIntoViewRequester
) : Lambda<Any?>(1), Function1<Any?, Any?> {

    override fun invoke(p1: Any?): Any? {
        val focusState = p1 as FocusState
        val state = owner
        val hadFocus = state.hasFocus()
        val focus = focusState as FocusStateImpl
        // Only a change from the stored flag is acted on, so repeated events with the same focus
        // are ignored.
        if (hadFocus != focus.isFocused()) {
            val focused = focus.isFocused()
            (state.focusState as p1_2<Any?>).value = focused
            // The input session starts only when focused and `animate` is true; in every other
            // case it is ended, even on gaining focus.
            if (state.hasFocus() && animate) {
                val offset = this.offset
                val mapper = this.mapper
                TextFieldInput.startInputSession(selection, state, text, offset, mapper)
            } else {
                TextFieldInput.endInputSession(state)
            }
            if (focus.isFocused()) {
                val layoutResult = state.layoutResult()
                // Without a layout result the cursor cannot be measured, so no scroll is launched.
                if (layoutResult != null) {
                    val task = CursorRectCoroutine(collector, text, state, layoutResult, this.mapper, null)
                    scope.launch(block = task as suspend CoroutineScope.() -> Unit)
                }
            }
            if (!focus.isFocused()) {
                // Losing focus clears the selection.
                keyboard.deselect(null)
            }
        }
        return Unit
    }
}
