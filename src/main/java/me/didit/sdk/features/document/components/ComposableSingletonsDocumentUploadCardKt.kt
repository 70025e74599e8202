package me.didit.sdk.features.document.components

import V.s_2
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import me.didit.sdk.R
import me.didit.sdk.ui.theme.ThemeManager

/**
 * The two lambdas render the same remove icon but are separate instances. Each is created once,
 * and its getter always returns that same object. The suppression permits the underscore property
 * names.
 */
@Suppress("ObjectPropertyName")
internal object ComposableSingletonsDocumentUploadCardKt {
  /**
   * Backing field for lambda-1.
   *
   * This stores the cached lambda composable for the remove icon.
   */
  private val lambda_1: @Composable () -> Unit = {
      Icon(
          imageVector = s_2.c0(),
          contentDescription = stringResource(R.string.common_remove),
          tint = ThemeManager.pillText
      )
  }

  /**
   * Backing field for lambda-2.
   *
   * This stores the cached lambda composable for the remove icon.
   */
  private val lambda_2: @Composable () -> Unit = {
      Icon(
          imageVector = s_2.c0(),
          contentDescription = stringResource(R.string.common_remove),
          tint = ThemeManager.pillText
      )
  }

  /**
   * Retrieves the cached lambda for the first remove icon.
   */
  internal fun getLambda_1(): @Composable () -> Unit = lambda_1

  /**
   * Retrieves the cached lambda for the second remove icon.
   */
  internal fun getLambda_2(): @Composable () -> Unit = lambda_2
}
