/*
 * Builds the same pill-shaped button row as the icon-and-text variant, but adds a second 4-unit
 * gap and a trailing icon after the text. Both icons are tinted with the same tint value. The
 * click action is wrapped in a ClickAction and remembered, and it is rebuilt only when onClick
 * changes. Padding comes from shape, or from ButtonPaddings for size when shape is null. The
 * opening calls c0 and g0 are each closed by a later q call, so the order of steps matters.
 */
package app.button

import androidx.compose.runtime.B_2
import androidx.compose.runtime.Composer
import androidx.compose.runtime.l
import androidx.compose.runtime.r_2

import buttonkit.ButtonKit

import clicks.ClickAction

import graphics.BackgroundShapes
import graphics.ColorValue

import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Lambda

import layout.Arrangements
import layout.Insets
import layout.RowPolicies

import modifier.AlignmentFactory
import modifier.ModifierFactory
import modifier.ModifierMaterializer

import app.core.ComposeNodeFactory

import shapes.CornerShapes

import sizing.ButtonPaddings

import slots.ComposableSlot

import spacing.Spacers

import typography.TextAppearance

import widgets.TextWidget

/**
 * Captures the row's arguments, including trailingIcon, so that invoke can build the row from only
 * a composer and the change flags.
 */
class ButtonWithTrailingIconContent(
    val width: Float,
    val enabled: Boolean,
    onClick: Function0<Unit>,
    val borderColor: Long,
    val backgroundColor: Long,
    val shape: Insets?,
    val size: ButtonSize,
    val icon: ComposableSlot,
    val tint: Long,
    val text: String,
    val textStyle: TextAppearance,
    val trailingIcon: ComposableSlot
) : Lambda<Unit>(2), Function2<Composer?, Int, Unit> {
    /**
     * The callback is held as a Lambda and cast back to Function0 when the ClickAction is built.
     */
    val onClick: Lambda<*> = onClick as Lambda<*>

    override fun invoke(p1: Composer?, p2: Int) {
        // The body is skipped only when p2 masked with 11 equals 2 and F() holds. For example, p2
        // = 2 or 6 qualifies, while p2 = 3 always runs the body.
        if ((p2 and 11) == 2 && (p1 as r_2).F()) {
            p1.W()
        } else {
            val modifier = androidx.compose.foundation.layout.c_2.f(ModifierFactory.EMPTY, width)
            val composerImpl = p1 as r_2
            composerImpl.c0(-845485602)
            val multiActionFunction = onClick
            val onClickChanged = composerImpl.f(multiActionFunction)
            var remembered = composerImpl.Q()
            // Rebuild the click action only when the callback changed or nothing is remembered yet
            if (onClickChanged || remembered === l.b) {
                remembered = ClickAction(multiActionFunction as Function0<Unit>, 1)
                composerImpl.n0(remembered)
            }
            composerImpl.q(false)
            // The remembered ClickAction, rather than the raw callback, goes into this call
            // together with enabled.
            val newClickable = androidx.compose.foundation.a_2.f(modifier, enabled, null, remembered as Function0<Unit>, 6)
            val roundedCornerShape = CornerShapes.rounded(100)
            val modifier2 = androidx.compose.foundation.a_2.b(
                ButtonKit.border(newClickable, 1f, borderColor, roundedCornerShape),
                backgroundColor,
                BackgroundShapes.DEFAULT
            )
            composerImpl.c0(-845479942)
            // Without an explicit value the padding follows the button size
            val resolvedShape = shape ?: ButtonPaddings.forSize(size, composerImpl)
            composerImpl.q(false)
            val modifier3 = androidx.compose.foundation.layout.a_2.k(modifier2, resolvedShape)
            val rowPolicy = RowPolicies.create(Arrangements.horizontal, AlignmentFactory.rowAlignment, composerImpl, 54)
            val keyHash = composerImpl.T.hashCode()
            val locals = composerImpl.l()
            val materialized = ModifierMaterializer.materialize(composerImpl, modifier3)
            val nodeFactory = ComposeNodeFactory.create
            composerImpl.g0()
            // S chooses between creating the row node through nodeFactory and calling q0(); the
            // setters after it run on both paths.
            if (composerImpl.S) {
                composerImpl.k(nodeFactory)
            } else {
                composerImpl.q0()
            }
            B_2.w(composerImpl, rowPolicy, ComposeNodeFactory.setPolicy)
            B_2.w(composerImpl, locals, ComposeNodeFactory.setLocals)
            val keyHashSetter = ComposeNodeFactory.setKeyHash
            // The key hash is set only on the S path or when Q() returns a different value.
            if (composerImpl.S || composerImpl.Q() != keyHash) {
                org.bouncycastle.jcajce.provider.asymmetric.a_2.u(keyHash, composerImpl, keyHash, keyHashSetter)
            }
            B_2.w(composerImpl, materialized, ComposeNodeFactory.setModifier)
            // A single tint is read once and shared by the leading and trailing icons, so both
            // always match.
            val iconTint = tint
            icon.invoke(ColorValue(iconTint), composerImpl, 0)
            val gap = 4f
            Spacers.gap(gap, composerImpl, 6)
            TextWidget.show(text, null, 0L, 0L, 0L, null, 0L, 0, false, 0, 0, textStyle, composerImpl, 0, 0, 65534)
            // This second gap mirrors the first one, giving equal 4-unit spacing on each side of
            // the text.
            Spacers.gap(gap, composerImpl, 6)
            trailingIcon.invoke(ColorValue(iconTint), composerImpl, 0)
            // This closes the section opened by g0 before the row node was emitted.
            composerImpl.q(true)
        }
    }
}
