package me.didit.sdk.features.poa

/**
 * Screens in the Proof of Address verification flow.
 */
enum class PoaScreen {
    /**
     * Document type and country selection screen.
     */
    SELECT,

    /**
     * Document upload screen.
     */
    UPLOAD
}
