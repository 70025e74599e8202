/*
 * Shows one questionnaire step in Compose by keeping a QuestionnaireCoordinator for the current
 * questionnaireId, passing it the callbacks, starting it, and cleaning it up when the view goes
 * away. QuestionnaireView draws the screen from that coordinator.
 */
package me.didit.sdk.features.questionnaire.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import me.didit.sdk.features.questionnaire.QuestionnaireCoordinator
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.SessionCurrentStep

@Composable
fun QuestionnaireStepView(
    questionnaireId: String,
    totalFeatures: Int,
    currentFeatureIndex: Int,
    onClose: (() -> Unit)? = null,
    onComplete: (currentStep: SessionCurrentStep) -> Unit,
    onResponse: ((NextStepResponse) -> Unit)? = null,
    onBack: (() -> Unit)? = null,
) {
    // A new coordinator is created whenever the questionnaire changes
    key(questionnaireId) {
        val coordinator = remember { QuestionnaireCoordinator() }

        // Keyed on Unit, this runs once for each coordinator. The callbacks are set before
        // start(), so they are in place when the coordinator begins.
        LaunchedEffect(Unit) {
            coordinator.onComplete = onComplete
            coordinator.onResponse = onResponse
            coordinator.start()
        }

        DisposableEffect(Unit) {
            // Runs when questionnaireId changes or the view leaves composition, so the old
            // coordinator is cleaned up as a new one replaces it.
            onDispose { coordinator.cleanup() }
        }

        QuestionnaireView(
            coordinator = coordinator,
            totalFeatures = totalFeatures,
            currentFeatureIndex = currentFeatureIndex,
            onClose = onClose,
            onBack = onBack,
        )
    }
}
