package me.didit.sdk.features.document.components

import T7.a_2
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager
import java.util.Locale

/**
 * Each lambda is a val of a singleton, so it is built once and its getter always returns the same
 * instance. The ObjectPropertyName suppression permits the underscore names. The label uppercases
 * with Locale.ROOT so the result does not change with the device language. In the divider, padding
 * comes before height and background, so the 20% alpha fill covers only the 1.5dp line. The item
 * takes 4 + 1.5 + 4 = 9.5dp of height.
 */
@Suppress("ObjectPropertyName")
internal object ComposableSingletonsCountrySelectionModalKt {
  /**
   * Backing field for lambda-1.
   *
   * This stores the cached composable for the cancel icon.
   */
  private val lambda_1: @Composable () -> Unit = {
      Icon(
          imageVector = a_2.y(),
          contentDescription = stringResource(R.string.common_cancel),
          modifier = Modifier.size(17.dp),
          tint = ThemeManager.surface1
      )
  }

  /**
   * Backing field for lambda-2, a list item.
   *
   * This stores the cached composable that renders the upper-cased "current location" label.
   */
  private val lambda_2: @Composable LazyItemScope.() -> Unit = {
      val text = stringResource(R.string.country_current_location).uppercase(Locale.ROOT)
      Text(
          text = text,
          modifier = Modifier.padding(bottom = 4.dp),
          color = ThemeManager.surface1,
          style = DiditTypography.smallCaption
      )
  }

  /**
   * Backing field for lambda-3, a list item.
   *
   * This stores the cached composable for a full-width translucent divider line.
   */
  private val lambda_3: @Composable LazyItemScope.() -> Unit = {
      Spacer(
          modifier = Modifier
              .fillMaxWidth()
              .padding(vertical = 4.dp)
              .height(1.5.dp)
              .background(ThemeManager.surface1.copy(alpha = 0.2f), RectangleShape)
      )
  }

  /**
   * Retrieves the cached lambda for the cancel icon.
   */
  internal fun getLambda_1(): @Composable () -> Unit = lambda_1

  /**
   * Retrieves the cached lambda for the current location label.
   */
  internal fun getLambda_2(): @Composable LazyItemScope.() -> Unit = lambda_2

  /**
   * Retrieves the cached lambda for the divider line.
   */
  internal fun getLambda_3(): @Composable LazyItemScope.() -> Unit = lambda_3
}
