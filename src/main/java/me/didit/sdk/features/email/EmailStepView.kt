/*
 * Hosts the email verification step. It keeps one EmailCoordinator for the life of the composable,
 * gives it the callbacks and starts it once, and cleans it up on disposal. The coordinator and the
 * progress and navigation arguments go to EmailVerificationView.
 */
package me.didit.sdk.features.email

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember

import me.didit.sdk.features.email.ui.EmailVerificationView
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.SessionCurrentStep

@Composable
fun EmailStepView(
    totalFeatures: Int,
    currentFeatureIndex: Int,
    onClose: (() -> Unit)? = null,
    onComplete: (SessionCurrentStep?) -> Unit,
    onResponse: ((NextStepResponse) -> Unit)? = null,
    onBack: () -> Unit,
) {
    // remember keeps the same coordinator across recompositions, so its state survives redraws.
    val coordinator = remember { EmailCoordinator() }

    // Keyed on Unit, so this runs only once. The callbacks are set before start() so the
    // coordinator has them when it begins.
    LaunchedEffect(Unit) {
        coordinator.onComplete = onComplete
        coordinator.onResponse = onResponse
        coordinator.start()
    }

    DisposableEffect(Unit) {
        onDispose { coordinator.cleanup() }
    }

    EmailVerificationView(
        coordinator = coordinator,
        totalFeatures = totalFeatures,
        currentFeatureIndex = currentFeatureIndex,
        onClose = onClose,
        onBack = onBack,
    )
}
