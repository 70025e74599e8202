/*
 * Lists the party groups: UBO, shareholder and representative.
 */
package me.didit.sdk.features.kyb.components

enum class PartySection {
    UBO,
    SHAREHOLDER,
    REPRESENTATIVE,
}
