/*
 * Builds a composable block that ignores its Boolean and calls Style(text, enabled).
 */
package ui

import androidx.compose.runtime.Composable
import timer.Style

internal fun TextContentLambda(
    text: String,
    enabled: Boolean,
): @Composable (Boolean) -> Unit = {
    Style(text, enabled)
}
