/*
 * Hosts the phone verification step. It keeps one PhoneCoordinator across recompositions, gives it
 * the caller's callbacks, starts it once and cleans it up on disposal. PhoneVerificationView draws
 * the UI from that coordinator.
 */
package me.didit.sdk.features.phone

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import me.didit.sdk.features.phone.ui.PhoneVerificationView
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.SessionCurrentStep

@Composable
fun PhoneStepView(
    totalFeatures: Int,
    currentFeatureIndex: Int,
    onClose: (() -> Unit)? = null,
    onComplete: (SessionCurrentStep) -> Unit,
    onResponse: ((NextStepResponse) -> Unit)? = null,
    onBack: () -> Unit
) {
    val coordinator = remember { PhoneCoordinator() }

    // Keyed on Unit, so this runs only on first composition; lambdas passed in later
    // recompositions are not reassigned.
    LaunchedEffect(Unit) {
        coordinator.onComplete = onComplete
        coordinator.onResponse = onResponse
        coordinator.start()
    }

    DisposableEffect(Unit) {
        // Runs when the view leaves composition.
        onDispose {
            coordinator.cleanup()
        }
    }

    PhoneVerificationView(
        coordinator,
        totalFeatures,
        currentFeatureIndex,
        onClose,
        onBack
    )
}
