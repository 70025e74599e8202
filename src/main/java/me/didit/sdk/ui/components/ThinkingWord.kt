package me.didit.sdk.ui.components

/**
 * One word + the index at which its first letter appears inside the original string.
 */
internal data class ThinkingWord(val chars: List<Char>, val startIndex: Int)
