/*
 * Supplies a composable block that ignores its Boolean and renders Tick(0L).
 */
package ui

import androidx.compose.runtime.Composable
import timer.Tick

internal val EmptyContentLambda: @Composable (Boolean) -> Unit = {
    Tick(0L)
}
