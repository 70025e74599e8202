/*
 * Holds a composable lambda that draws a dismiss icon in the theme's secondary color, kept as a
 * property so one instance is reused.
 */
package me.didit.sdk.features.questionnaire.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import me.didit.sdk.ui.theme.ThemeManager

/**
 * As a Kotlin object, this is created on first access, and lambda1 then keeps one instance for the
 * life of the process.
 */
internal object QuestionnaireViewComposableSingletons {
    // Dismiss icon tinted with the theme's secondary color
    val lambda1: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Dismiss",
            modifier = Modifier.padding(14.dp),
            tint = ThemeManager.secondary,
        )
    }
}
