/*
 * Names the two views the sandbox scenario picker can show: OUTCOME and TRIGGER.
 */
package me.didit.sdk.features.sandbox.ui

internal enum class SandboxPickerView { OUTCOME, TRIGGER }
