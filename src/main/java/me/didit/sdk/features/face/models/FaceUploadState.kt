/*
 * Models the face upload as a sealed state that goes from idle through uploading and processing to
 * either success or error.
 */
package me.didit.sdk.features.face.models

import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.SessionCurrentStep

sealed class FaceUploadState {
    data object Idle : FaceUploadState()
    data object Uploading : FaceUploadState()
    /** Still counts as loading, like [Uploading]. */
    data object Processing : FaceUploadState()
    data class Success(val response: NextStepResponse) : FaceUploadState() {
        val nextStep: SessionCurrentStep get() = response.nextStepEnum
    }
    /**
     * nextStep defaults to null when an error carries no next step.
     */
    data class Error(
        val message: String,
        val canRetry: Boolean,
        val nextStep: SessionCurrentStep? = null
    ) : FaceUploadState()

    /**
     * Only Uploading and Processing give true. Idle, Success and Error all give false.
     */
    val isLoading: Boolean get() = this is Uploading || this is Processing
}
