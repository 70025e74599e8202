package me.didit.sdk

/**
 * Camera position selection for capture sessions.
 *
 * [BACK] uses the rear camera. [FRONT] uses the selfie / selfie-video camera.
 */
enum class CameraLens {
    /** Use the front (selfie) camera. */
    FRONT,

    /** Use the rear (environment-facing) camera. */
    BACK,
}
