package me.didit.sdk.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import me.didit.sdk.features.sandbox.ui.SandboxBanner
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Wrap a full-screen capture UI.
 *
 *   - Sets background = [ThemeManager.background]
 *   - Reserves system bar padding so the content doesn't collide with the
 *     system bars
 *   - Places a [SandboxBanner] above [content]
 *
 * @param modifier Modifier for the container.
 */
@Composable
fun ScreenContainer(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    val background = ThemeManager.background
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(background)
            .windowInsetsPadding(WindowInsets.systemBars),
    ) {
        // The banner is the first child, so it always sits above the caller's content.
        SandboxBanner()
        content()
    }
}
