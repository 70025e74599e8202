/*
 * Holds one shared composable lambda that draws the additional text placeholder in the theme's
 * placeholder color and body typography, for the dropdown input.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import me.didit.sdk.R
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Because this is an object, each lambda is created once, so every caller that passes lambda_1 as
 * a slot gets the same instance.
 */
internal object ComposableSingletonsQuestionnaireDropdownKt {

  // Placeholder shown in the additional text field
  val lambda_1: @Composable () -> Unit = {
    Text(text = stringResource(R.string.questionnaire_additional_text_placeholder),

        color = ThemeManager.placeholder,

        style = DiditTypography.body)
  }
}
