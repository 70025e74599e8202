/*
 * Maps an integer kind to one fixed behaviour applied to every input: a constant true, a debug log
 * line, recursive string rendering of arrays, or parsing a four-element list into ParsedValues.
 */
package app.camera2

import android.util.Log
import app.codec.Codecs
import app.codec.ParsedValue
import app.codec.ParsedValues
import app.logging.DebugFlags

/**
 * Function bodies selected by [kind].
 */
class SwitchFunction(private val kind: Int) : Function1<Any?, Any?> {
    override fun invoke(input: Any?): Any? {
        return when (kind) {
            0 -> {
                true
            }
            1 -> {
                if (DebugFlags.isDebugLoggable("CXCP")) {
                    Log.d("CXCP", "setExternalFlashAeModeAsync: state3AControl.updateSignal completed")
                }
                kotlin.Unit
            }
            2 -> {
                if (input is Array<*>) {
                    // Nested arrays recurse with the default ", " separator, so an array holding
                    // [1, 2] and 3 renders as [[1, 2], 3].
                    input.joinToString(prefix = "[", postfix = "]") { SwitchFunction(2).invoke(it).toString() }
                } else {
                    input.toString()
                }
            }
            3 -> {
                // Throws if the input is not a List or has fewer than four elements.
                val list = input as List<*>

                @Suppress("UNCHECKED_CAST")
                val brushParser = Codecs.brushCodec.parser as (Any) -> Any?

                // A stored false or null means the entry is absent.
                fun parseIndex(rawIndex: Any?): ParsedValue? {
                    if (rawIndex == false || rawIndex == null) return null
                    // The parser's result must itself be a ParsedValue or null, or this cast
                    // throws.
                    return brushParser.invoke(rawIndex) as ParsedValue?
                }

                ParsedValues(
                    leftIndex = parseIndex(list[0]),
                    rightIndex = parseIndex(list[1]),
                    paddingIndex = parseIndex(list[2]),
                    holeIndex = parseIndex(list[3]),
                )
            }
            else -> {
                // Any unknown kind ignores its input and returns Unit.
                kotlin.Unit
            }
        }
    }
}
