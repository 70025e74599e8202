/*
 * Builds lazy-list item content that shows the title as an enabled TextButton, passing the given
 * DispatchingFunction to it.
 */
package ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import buttons.TextButton
import app.core.DispatchingFunction

internal fun ListItemLambda(
    title: String,
    accessFunction: DispatchingFunction,
): @Composable LazyItemScope.() -> Unit = {
    TextButton(title, true, accessFunction)
}
