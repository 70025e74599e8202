package me.didit.sdk.features.kyb

/**
 * Screens of the KYB flow, as routed by [KybCoordinator] and rendered by the step view.
 */
enum class KybScreen {
    SEARCH,
    RESULTS,
    CONFIRMATION,
    MANUAL_ENTRY,
    PROCESSING,
    DOCUMENTS,
    KEY_PEOPLE_CONFIRMATION,
    SENDING_LINKS,
    ASSOCIATED_PARTIES,
}
