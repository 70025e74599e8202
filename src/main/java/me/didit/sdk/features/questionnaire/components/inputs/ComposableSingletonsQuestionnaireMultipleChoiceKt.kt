/*
 * Keeps one shared composable that shows the provide-details placeholder in the theme's
 * placeholder color and body style, for the details field of the multiple-choice input.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import me.didit.sdk.R
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Each property is built once with the object, so the same lambda reaches every caller.
 */
internal object ComposableSingletonsQuestionnaireMultipleChoiceKt {

  // Placeholder shown in the details field
  val lambda_1: @Composable () -> Unit = {
    Text(text = stringResource(R.string.questionnaire_placeholder_provide_details),

        color = ThemeManager.placeholder,

        style = DiditTypography.body)
  }
}
