package me.didit.sdk.ui.components

/**
 * The three values are declared in the order IN, HOLD, OUT.
 */
private enum class ThinkingPhase { IN, HOLD, OUT }
