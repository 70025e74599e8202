/*
 * Defines three values, ACTIVE, COMPLETED and LOCKED, for a group's state.
 */
package me.didit.sdk.features.kyb.components

enum class GroupState {
    ACTIVE,
    COMPLETED,
    LOCKED
}
