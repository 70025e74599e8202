/*
 * Names three animation phases: in, hold and out.
 */
package me.didit.sdk.ui.components

internal enum class ThinkingPhase { IN, HOLD, OUT }
