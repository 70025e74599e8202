/*
 * Groups three one-argument mappers selected by kind and exposes them as shared instances. Kind 0
 * accepts a PlaceScope and does nothing. Kind 1 turns a FieldSelection into an OffsetCommand.
 * Every other kind rebuilds an OrientationState from a saved list.
 */
package app.compose.layout

import app.codec.TextRanges
import app.gestures.Axis
import app.input.OffsetCommand
import app.placement.PlaceScope
import app.textfield.FieldSelection
import kotlin.jvm.internal.t_2

// kind 0: 아무것도 배치하지 않음, kind 1: 선택 상태 → 커서 이동 명령, 그 외: 저장된 목록 → OrientationState 복원.
class ValueMapper(arity: Int, kind: Int) : t_2<Any?>(arity), Function1<Any?, Any?> {
    @JvmField
    val kind: Int = kind

    override operator fun invoke(value: Any?): Any? {
        when (kind) {
            0 -> {
                value as PlaceScope
                return Unit
            }
            1 -> {
                val selection = value as FieldSelection
                // A null cursor offset produces a null command, so callers must handle a null
                // result.
                val offset = selection.cursorOffset()
                val command: OffsetCommand?
                if (offset != null) {
                    val intValue = offset.toInt()
                    val range = selection.packedRange
                    val rangeStart = TextRanges.START
                    // The command distance is the cursor offset minus the low 32 bits of
                    // packedRange. For example, offset 7 with a low word of 3 gives
                    // OffsetCommand(0, 4), and an offset below the low word gives a negative
                    // distance.
                    command = OffsetCommand(0, intValue - (range and 0xffffffffL).toInt())
                } else {
                    command = null
                }
                return command
            }
            else -> {
                val list = value as List<*>
                val saver = OrientationState.saver
                // Index 1 must be a Boolean and index 0 a Float, matching OrientationSaveLambda's
                // order. Other element types throw ClassCastException.
                val axis = if (list[1] as Boolean) Axis.Vertical else Axis.Horizontal
                val offset = list[0] as Float
                return OrientationState(axis, offset)
            }
        }
    }

    companion object {
        /**
         * All three instances use arity 1 and differ only in kind.
         */
        @JvmField
        val IGNORE_PLACEMENT = ValueMapper(1, 0)
        @JvmField
        val SELECTION_TO_COMMAND = ValueMapper(1, 1)
        @JvmField
        val RESTORE_ORIENTATION = ValueMapper(1, 2)
    }
}
