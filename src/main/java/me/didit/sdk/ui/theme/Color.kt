package me.didit.sdk.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Extension functions for color conversion.
 */

/**
 * Converts a hex color string to a Compose [Color].
 *
 * @param fallback The color returned when the string cannot be parsed
 * @return The parsed Color, or [fallback] if parsing fails
 */
fun String.toColor(fallback: Color = Color.Black): Color {
    return this.toColorOrNull() ?: fallback
}

/**
 * Converts a hex color string to a Compose [Color], or null if parsing fails.
 *
 * Accepts a hex color string with or without a leading "#" (e.g., "#FF5733" or "FF5733").
 *
 * @return The parsed Color, or null if invalid
 */
fun String.toColorOrNull(): Color? {
    val cleanHex = this.removePrefix("#")

    // parseColor throws on non-hex digits such as "GG0000"; the catch returns null for them
    // instead of crashing.
    return try {
        when {
            // Each digit is doubled, so "F53" becomes "FF5533". Any length other than 3, 6 or 8
            // gives null.
            cleanHex.length == 3 -> {
                // RGB shorthand (e.g., "F53")
                val r = cleanHex[0].toString().repeat(2)
                val g = cleanHex[1].toString().repeat(2)
                val b = cleanHex[2].toString().repeat(2)
                Color(android.graphics.Color.parseColor("#$r$g$b"))
            }
            cleanHex.length == 6 -> {
                // RGB (e.g., "FF5733")
                Color(android.graphics.Color.parseColor("#$cleanHex"))
            }
            // The first two digits are alpha, so "80FF5733" is about half transparent.
            cleanHex.length == 8 -> {
                // ARGB (e.g., "FFFF5733")
                Color(android.graphics.Color.parseColor("#$cleanHex"))
            }
            else -> null
        }
    } catch (e: Exception) {
        null
    }
}
