/*
 * Captures every argument of a TextDimens.decorationBox call as fields, so the call can be
 * replayed later as a Function2 of Composer and Int. Invoking it forwards the fields in
 * declaration order, the Composer it receives, and two bit words built from the stored changedBits
 * and defaultBits.
 */
package app.sign.di

import androidx.compose.runtime.B_2
import androidx.compose.runtime.Composer
import events.EventBus
import input.VisualTransformation
import layout.ContentPadding
import slots.ComposableSlot

class ScreenContentLambda(
    val theme: FieldType,
    val title: String,
    val headerContent: Function2<Composer, Int, Unit>,
    val formState: VisualTransformation,
    val topBarContent: Function2<Composer, Int, Unit>,
    val bodyContent: Function2<Composer, Int, Unit>,
    val footerContent: Function2<Composer, Int, Unit>,
    val overlayContent: Function2<Composer, Int, Unit>,
    val isEnabled: Boolean,
    val isLoading: Boolean,
    val isReadOnly: Boolean,
    val eventBus: EventBus,
    val colors: ContentPadding,
    val dimensions: TextColors,
    val modifier: ComposableSlot,
    val changedBits: Int,
    val defaultBits: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        // The incoming Int is ignored. The call always uses the stored changedBits with its lowest
        // bit forced on, so 0x40 becomes 0x41, and each word is passed through B_2.z.
        TextDimens.decorationBox(
            theme, title, headerContent, formState, topBarContent, bodyContent,
            footerContent, overlayContent, isEnabled, isLoading, isReadOnly,
            eventBus, colors, dimensions, modifier, p1,
            B_2.z(changedBits or 1), B_2.z(defaultBits)
        )
    }
}
