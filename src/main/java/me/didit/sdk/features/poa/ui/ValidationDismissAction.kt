package me.didit.sdk.features.poa.ui

import androidx.compose.runtime.MutableState

/**
 * Dismiss handler for the validation error sheet — just toggles the error sheet off.
 */
private class ValidationDismissAction(
  private val showValidationError: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
    // Only this flag changes. Nothing else is reset on dismiss.
    showValidationError.value = false
  }
}
