package me.didit.sdk.features.kyb.components

/**
 * A value of four parts, destructured in order.
 */
data class Quad<out A, out B, out C, out D>(val first: A, val second: B, val third: C, val fourth: D)
