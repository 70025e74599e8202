/*
 * Renders one styled text input. It adjusts the caller's modifier, sizes it, derives a cursor
 * brush from the colour scheme and passes everything to TextFieldContainer along with a decoration
 * lambda built from TextFieldDecoration. The field is controlled: the shown text always comes from
 * text, and edits reach the caller only through onValueChange.
 */
package app.sign.di

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambda
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.VisualTransformation
import events.EventBus
import textinput.TextFieldContainer

class StyledTextField(
    private val leadingIcon: ((Composer, Int) -> Unit)?,
    private val modifier: Modifier,
    private val colors: TextColors,
    private val text: String,
    private val onValueChange: (String) -> Unit,
    private val enabled: Boolean,
    private val textStyle: TextStyle,
    private val keyboardOptions: KeyboardOptions,
    private val keyboardActions: KeyboardActions,
    private val singleLine: Boolean,
    private val maxLines: Int,
    private val minLines: Int,
    private val visualTransformation: VisualTransformation,
    private val events: EventBus,
    private val trailingIcon: ((Composer, Int) -> Unit)?,
    private val placeholder: ((Composer, Int) -> Unit)?,
    private val shape: Shape,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, _changed: Int) {
        // Skips when the change bits mark the inputs as unchanged and the composer allows
        // skipping.
        if ((_changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // Only with a leading icon are descendant semantics merged under
            // LabelSemantics.properties and top padding of FieldPaddings.labelTop added; otherwise
            // the modifier passes through unchanged.
            val mod = if (leadingIcon != null) {
                modifier.semantics(mergeDescendants = true, properties = LabelSemantics.properties)
                    .padding(top = FieldPaddings.labelTop)
            } else modifier

            StringResources.getString(composer, 2131951733)
            val dimension = TextDimens.size

            val sizedModifier = androidx.compose.foundation.layout.c_2.a(mod, FieldSizes.width, FieldSizes.height)

            // rememberUpdatedState keeps returning the same State but updates its value to the
            // latest cursor colour on each recomposition, and its group wraps just that call.
            composer.startReplaceableGroup(-1885422187)
            val cursorColor = rememberUpdatedState(colors.cursorColor, composer)
            composer.endReplaceableGroup()

            val cursorBrush = SolidColor(cursorColor.value)
            // The decoration gets the same text, enabled flag, singleLine, visual transformation
            // and event bus as the field itself, so icons and placeholder are laid out from
            // identical state; composableLambda keeps one tracked lambda for this call site across
            // recompositions.
            val decoration = composableLambda(
                composer,
                1474611661,
                true,
                TextFieldDecoration(
                    text,
                    enabled,
                    singleLine,
                    visualTransformation,
                    events,
                    leadingIcon,
                    trailingIcon,
                    placeholder,
                    colors,
                    shape
                )
            )

            // onTextLayout is null, so no text layout result is reported back to the caller.
            TextFieldContainer(
                value = text,
                onValueChange = onValueChange,
                modifier = sizedModifier,
                enabled = enabled,
                textStyle = textStyle,
                keyboardOptions = keyboardOptions,
                keyboardActions = keyboardActions,
                singleLine = singleLine,
                maxLines = maxLines,
                minLines = minLines,
                visualTransformation = visualTransformation,
                onTextLayout = null,
                eventBus = events,
                cursorBrush = cursorBrush,
                decorationBox = decoration,
                composer = composer,
                _changed = 0,
                _changed1 = 196608,
                _default = 4096
            )
        }
    }
}
