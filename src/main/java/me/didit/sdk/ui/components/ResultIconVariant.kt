/*
 * Selects the color, ring direction and glyph that ResultIcon draws.
 */
package me.didit.sdk.ui.components

enum class ResultIconVariant { SUCCESS, REVIEW, ERROR }
