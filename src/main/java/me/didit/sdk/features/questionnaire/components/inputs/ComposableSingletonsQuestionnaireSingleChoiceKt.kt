/*
 * Holds two shared composables for the single-choice input: the same provide-details placeholder
 * used by the multiple-choice input, and a lambda that draws nothing.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import me.didit.sdk.R
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Both lambdas are created once with this object and reused on every call.
 */
internal object ComposableSingletonsQuestionnaireSingleChoiceKt {

  // Placeholder shown in the details field
  val lambda_1: @Composable () -> Unit = {
    Text(text = stringResource(R.string.questionnaire_placeholder_provide_details),

        color = ThemeManager.placeholder,

        style = DiditTypography.body)
  }

  // Empty content slot
  val lambda_2: @Composable () -> Unit = {
  }
}
