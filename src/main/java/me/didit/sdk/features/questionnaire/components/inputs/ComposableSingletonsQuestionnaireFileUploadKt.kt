/*
 * Supplies the fixed composable pieces of the file upload input: OK and Cancel labels for
 * row-scoped content, a title and a placeholder for the file password field, and a 23 dp remove
 * icon tinted with the theme's pill text color.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import V.s_2
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

internal object ComposableSingletonsQuestionnaireFileUploadKt {

  /**
   * The RowScope receiver matches content slots that lay out their children in a row, such as a
   * button's.
   */
  val lambda_1: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.common_ok))
  }

  /**
   * Same row-scoped shape as lambda_1, but shows the common Cancel string.
   */
  val lambda_2: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.common_cancel))
  }

  /**
   * The password title keeps the default text style, unlike the themed placeholder below.
   */
  val lambda_3: @Composable () -> Unit = {
    Text(text = stringResource(R.string.questionnaire_file_password_title))
  }

  // Placeholder shown in the file password field
  val lambda_4: @Composable () -> Unit = {
    Text(text = stringResource(R.string.questionnaire_file_password_placeholder),

        color = ThemeManager.placeholder,

        style = DiditTypography.body)
  }

  // Icon for removing a selected file
  val lambda_5: @Composable () -> Unit = {
    Icon(imageVector = s_2.c0(), contentDescription = "Remove", modifier =

        Modifier.size(23.dp), tint = ThemeManager.pillText)
  }
}
