/*
 * Computes the cursor rectangle at the larger end of the current selection and asks a
 * BringIntoViewRequester to scroll it into view, as a suspending lambda with a single suspension
 * point. `create` copies the captured fields into a fresh instance bound to the given completion.
 * `invoke` builds that instance and runs `invokeSuspend` on it. `label` records whether
 * `bringIntoView` has already been called, so a later resume only checks the result.
 */
package app.compose.layout

import app.codec.TextRange
import continuations.Resumable
import geometry.Rect
import input.OffsetMapping
import input.TextFieldValue
import kotlinx.coroutines.CoroutineScope
import lookup.LookupResult
import scroll.BringIntoViewRequester
import suspension.CoroutineState
import tasks.SuspendingLambda

/** Brings the cursor rectangle of the text field into view. */
class CursorRectCoroutine(
    @JvmField val collector: BringIntoViewRequester,
    @JvmField val selection: TextFieldValue,
    @JvmField val owner: TextFieldStateHolder,
    @JvmField val layout: LayoutResultProxy,
    @JvmField val mapper: OffsetMapping,
    completion: Resumable?
) : SuspendingLambda(2, completion), Function2<Any?, Any?, Any?> {

    /**
     * Holds 0 before the first run and 1 once `bringIntoView` has been called; resuming with any
     * other value throws.
     */
    @JvmField
    var label: Int = 0

    override fun create(value: Any?, completion: Resumable): Resumable {
        val layout = this.layout
        val mapper = this.mapper
        return CursorRectCoroutine(collector, selection, owner, layout, mapper, completion)
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        return (create(p1 as CoroutineScope, p2 as Resumable) as CursorRectCoroutine).invokeSuspend(Unit)
    }

    public override fun invokeSuspend(result: Any?): Any? {
        val suspended = CoroutineState.COROUTINE_SUSPENDED
        val state = label
        if (state != 0) {
            if (state != 1) {
                throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
            }
            // On resume after suspension the work is already done, so only a failure passed in
            // from `bringIntoView` is rethrown.
            LookupResult.throwOnFailure(result)
        } else {
            LookupResult.throwOnFailure(result)
            val textDelegate = owner.textDelegate
            val textLayout = layout.value
            label = 1
            // The larger selection end is used, so for a selection of 3..7 the cursor sits at 7,
            // mapped to the displayed text's offset.
            val offset = TextRange.getMax(selection.selection)
            val transformed = mapper.originalToTransformed(offset)
            val rect: Rect
            // An offset past the last character (text length 5, offset 5) uses the rectangle of
            // character 4. Empty text at offset 0 gets a 1-pixel-wide rectangle of default text
            // height.
            if (transformed < textLayout.layoutInput.text.text.length) {
                rect = textLayout.getCursorRect(transformed)
            } else if (transformed != 0) {
                rect = textLayout.getCursorRect(transformed - 1)
            } else {
                val size = TextSizing.defaultSize(textDelegate.style, textDelegate.density, textDelegate.fontResolver)
                // The low 32 bits of the packed size hold the height.
                rect = Rect(0.0f, 0.0f, 1.0f, (size and 0xffffffffL).toInt().toFloat())
            }
            val outcome = collector.bringIntoView(rect, this)
            // A suspended result is passed up so the caller resumes this coroutine later in state
            // 1.
            if ((if (outcome !== suspended) Unit else outcome) === suspended) {
                return suspended
            }
        }
        return Unit
    }
}
