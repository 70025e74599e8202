/*
 * Lists every screen DocumentCoordinator's current-screen state can move between.
 */
package me.didit.sdk.features.document

enum class DocumentScreen {
    SELECT,
    FRONT_SCAN,
    FRONT_QUALITY_CHECK,
    BACK_SCAN,
    BACK_QUALITY_CHECK,
    UPLOAD_FRONT,
    UPLOAD_BACK,
}
