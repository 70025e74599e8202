package me.didit.sdk.core.ml

/**
 * Detection state of the document capture, used to give the UI feedback.
 */
sealed class DetectionState {
    data object NoDocument : DetectionState()
    data class Detected(val closenessScore: Float) : DetectionState()
    data object Aligned : DetectionState()
    data object Scanning : DetectionState()
    data object Loading : DetectionState()
    data object Captured : DetectionState()
    /**
     * fallbackToManual tells the UI whether to switch from automatic detection to manual capture.
     */
    data class Error(val fallbackToManual: Boolean) : DetectionState()
    /** Engine is ready. */
    data object Ready : DetectionState()
}
