/*
 * Suspending action that starts the document flow for its captured step, then registers callbacks
 * on the document coordinator that route its results back to the verification coordinator.
 */
package me.didit.sdk.ui

import kotlinx.coroutines.CoroutineScope
import me.didit.sdk.DiditSdk
import me.didit.sdk.features.document.DocumentCoordinator
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.flow.VerificationCoordinator

internal class StartDocumentFlowAction(
    private val documentCoordinator: DocumentCoordinator,
    private val step: SessionCurrentStep,
    private val coordinator: VerificationCoordinator
) {
    operator suspend fun invoke(
        coroutineScope: CoroutineScope,

    ) {
        // The session step data is read from DiditSdk each time the action runs, not when the
        // action is built.
        documentCoordinator.start(step, DiditSdk.getSessionStepData())

        // Completion results go to handleStepComplete, and responses go to handleStepResponse.
        documentCoordinator.setOnComplete(StepCompleteCallback(coordinator))
        documentCoordinator.setOnResponse(StepResponseCallback(coordinator))

    }

}
