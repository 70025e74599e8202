package me.didit.sdk.features.document.upload

import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.SessionCurrentStep

internal sealed class UploadStatusState {
    /** Helper to check if this state represents a completed step. */
    val isComplete: Boolean
        get() = this is Success || this is NeedBack || this is Advanced

    /** Helper to check if this state represents an error. */
    val isError: Boolean
        get() = this is Error || this is DocumentNotAllowedError

    /** Helper to check if this state represents loading/processing. */
    val isLoading: Boolean
        get() = this is Uploading || this is Processing
    /**
     * Idle matches none of isComplete, isError or isLoading.
     */
    data object Idle : UploadStatusState()
    data object Uploading : UploadStatusState()
    data object Processing : UploadStatusState()
    data class Success(val response: NextStepResponse) : UploadStatusState() {
        /**
         * Derived from the response on every read, not stored.
         */
        val nextStep: SessionCurrentStep
            get() = response.nextStepEnum
    }

    /**
     * Counts as complete even though the back side must still be uploaded.
     */
    data object NeedBack : UploadStatusState()
    /**
     * Retryable by default unless the caller passes false.
     */
    data class Error(
        val message: String,
        val isRetryable: Boolean = true,
    ) : UploadStatusState()
    data class Advanced(val nextStep: SessionCurrentStep) : UploadStatusState()
    data class DocumentNotAllowedError(
        val message: String,
        val documentType: String,
        val countryCode: String,
    ) : UploadStatusState()
}
