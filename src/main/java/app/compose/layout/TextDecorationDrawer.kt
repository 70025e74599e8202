/*
 * Applies one combined text style to a captured selection range. Styles are folded in a fixed
 * order: base, then bold, italic and underline. Each toggle adds its style from the item only
 * while its state is true, and each step merges the next style into the result so far. The final
 * style is added to the dispatcher's text builder from selection start to end; if every step
 * yields null, nothing is added.
 */
package app.compose.layout

import app.codec.LinkItem
import app.codec.ParsedValue
import app.codec.StyledRange

class TextDecorationDrawer(
    owner: LayoutGroup,
    @JvmField val capturedSelection: StyledRange,
    @JvmField val isBoldActive: androidx.compose.runtime.n0_2<Boolean>,
    @JvmField val isItalicActive: androidx.compose.runtime.n0_2<Boolean>,
    @JvmField val isUnderlineActive: androidx.compose.runtime.n0_2<Boolean>
) : kotlin.jvm.internal.t_2(1), Function1<Any?, Any?> {
    override fun invoke(dispatcher: Any?): Any? {
        val activeDispatcher = dispatcher as AndroidUiDispatcher
        val selection = capturedSelection
        val item = selection.item
        var newSpan: ParsedValue? = (item as LinkItem).styles()?.baseStyle
        var boldSpan: ParsedValue? = null
        if (isBoldActive.value) {
            boldSpan = item.styles()?.boldStyle
        }
        if (newSpan != null) {
            boldSpan = newSpan.merge(boldSpan)
        }
        var italicSpan: ParsedValue? = null
        if (isItalicActive.value) {
            italicSpan = item.styles()?.italicStyle
        }
        if (boldSpan != null) {
            italicSpan = boldSpan.merge(italicSpan)
        }
        var underlineSpan: ParsedValue? = null
        if (isUnderlineActive.value) {
            underlineSpan = item.styles()?.underlineStyle
        }
        if (italicSpan != null) {
            underlineSpan = italicSpan.merge(underlineSpan)
        }
        if (underlineSpan != null) {
            activeDispatcher.textBuilder.addStyle(underlineSpan, selection.start, selection.end)
        }
        return Unit
    }
}
