package me.didit.sdk

import me.didit.sdk.core.localization.SupportedLanguage

// ─── Configuration ───────────────────────────────────────────────────────────

/**
 * SDK configuration options
 */
data class Configuration(
    /**
     * Forced language for the SDK interface.
     * Null by default.
     */
    val languageLocale: SupportedLanguage? = null,
    
    /**
     * Custom font family name or identifier.
     */
    val fontFamily: String? = null,
    
    /** Whether to enable debug logging */
    val loggingEnabled: Boolean = false,
    
    /** Whether to show the close button in the verification screen (default: true) */
    val showCloseButton: Boolean = true,
    
    /** Whether to show the exit confirmation dialog when closing (default: true) */
    val showExitConfirmation: Boolean = true,
    
    /** 
     * Whether to automatically close the verification screen after completion (default: false).
     */
    val closeOnComplete: Boolean = false,

    /** Initial camera for document modules (default: [CameraLens.BACK]). */
    val defaultDocumentCamera: CameraLens = CameraLens.BACK,

    /** Initial camera for face/liveness module (default: [CameraLens.FRONT]). */
    val defaultLivenessCamera: CameraLens = CameraLens.FRONT,

    /**
     * Show the camera switch (flip) button in document capture.
     * Default: true.
     */
    val showDocumentCameraSwitchButton: Boolean = true,

    /**
     * Show the camera switch (flip) button in liveness capture.
     * Default: true.
     */
    val showLivenessCameraSwitchButton: Boolean = true,
) {
    /**
     * Both presets are shared vals of an immutable data class, so passing them around cannot alter
     * them; DEBUG differs from DEFAULT only in loggingEnabled.
     */
    companion object {
        /**
         * Holds every default value, so it equals Configuration() structurally; call copy() on it
         * to change single options without restating the rest.
         */
        val DEFAULT = Configuration()
        
        /** Debug configuration with logging enabled */
        val DEBUG = Configuration(loggingEnabled = true)
    }
}
