/*
 * ButtonData holds the styling values that a button's content slot receives, and it defines
 * equality, hashing and text form explicitly. The two colors are stored as Long and compared
 * through ColorValue.valuesEqual.
 */
package app.button

import constants.ConstantHolder

import graphics.ColorValue

import app.tasks.HashingUtils

import strings.HashCombiner

import typography.TextAppearance

class ButtonData(
    val size: ButtonSize,
    val style: ButtonStyle,
    val textStyle: TextAppearance,
    val tint: Long,
    val background: Long
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ButtonData) return false

        // size and style are compared by reference, so two distinct instances count as different
        // even if they are equal; textStyle is compared with equals.
        if (size !== other.size) return false
        if (style !== other.style) return false
        if (textStyle != other.textStyle) return false
        if (!ColorValue.valuesEqual(tint, other.tint)) return false
        if (!ColorValue.valuesEqual(background, other.background)) return false

        return true
    }

    override fun hashCode(): Int {
        // Each field is folded in with a factor of 31. size seeds the result, style and textStyle
        // are mixed through HashingUtils.mixObject, and tint goes through mixLong. The hash of
        // background is added last, without a further multiply.
        var result = size.hashCode() * 31
        result = HashingUtils.mixObject((style.hashCode() + result) * 31, 31, textStyle)
        val flags = ColorValue.flags
        val shared = ConstantHolder.DEFAULT
        result = HashingUtils.mixLong(result, 31, tint)
        return background.hashCode() + result
    }

    override fun toString(): String {
        val tintText = ColorValue.describe(tint)
        // The text up to "background=" is built first and is then handed to HashCombiner.finish
        // together with the described background and the closing parenthesis.
        return HashCombiner.finish(
            ColorValue.describe(background), ")",
            StringBuilder("ButtonData(size=").append(size).append(", style=").append(style).append(", textStyle=")
                .append(textStyle).append(", tint=").append(tintText).append(", background=")
        )
    }
}
