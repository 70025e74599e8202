/*
 * Wraps four one-argument actions in one Function1, and kind chooses which one runs. Kind 0
 * removes a captured frame callback from the clock's choreographer. Kinds 1 and 2 turn the current
 * row of a RowCursor into an object through a factory, decoding some text columns with the DAO's
 * three adapters. Any other kind builds an AnimationEntryDisposer from opcode and seed. Only the
 * two row-mapping branches read the argument, and a kind paired with captured values of the wrong
 * types throws ClassCastException.
 */
package app.dispatch

import app.animation.AnimationEntry
import app.animation.AnimationEntryDisposer
import app.animation.AnimationHost
import app.coroutines2.RowCursor
import app.mapper.PairingFactory
import app.mapper.SessionFactory
import app.metadata.MetadataDao
import app.session.SessionDao
import kotlin.jvm.internal.Lambda

// Function1 lambda whose behaviour is selected by [kind]; [opcode] and [seed] are its captured values.
class MappingFunction1(
    @JvmField val kind: Int,
    @JvmField val `opcode`: Any?,
    @JvmField val `seed`: Any?,
) : Lambda<Any?>(1), Function1<Any?, Any?> {

    override fun invoke(p1: Any?): Any? {
        return when (kind) {
            // The callback in seed is removed from the choreographer, so it does not run on a
            // later frame; the argument is ignored.
            0 -> {
                (opcode as AndroidFrameClock).choreographer.removeFrameCallback(seed as FrameCallbackRequest)
                Unit
            }
            1 -> {
                // Columns 0 to 12 are read by index in the order the factory takes them. Each
                // column read with `!!` must be non-null or a NullPointerException is thrown, so
                // only columns 7, 9, 11 and 12 may be null here.
                val factory = opcode as PairingFactory
                val cursor = p1 as RowCursor
                val column0 = cursor.getLong(0)!!
                val column1 = cursor.getString(1)!!
                val column2 = cursor.getString(2)!!
                val column3 = cursor.getString(3)!!
                val column4 = cursor.getString(4)!!
                val adapters = (seed as MetadataDao).adapters
                val firstAdapter = adapters.first
                val column5 = cursor.getString(5)!!
                // Column 5 is required and always goes through the first adapter. Columns 9 and 12
                // are decoded by the second and third adapters only when present, so a null column
                // stays null and never reaches decode.
                val decoded5 = firstAdapter.decode(column5)
                val column6 = cursor.getString(6)!!
                val column7 = cursor.getString(7)
                val column8 = cursor.getString(8)!!
                val column9 = cursor.getString(9)
                val decoded9 = if (column9 != null) adapters.second.decode(column9) else null
                val column10 = cursor.getString(10)!!
                val column11 = cursor.getLong(11)
                val column12 = cursor.getString(12)
                val decoded12 = if (column12 != null) {
                    adapters.third.decode(column12)
                } else {
                    null
                }
                factory.create(
                    column0, column1, column2, column3, column4, decoded5, column6, column7,
                    column8, decoded9, column10, column11, decoded12,
                )
            }
            // Same pattern for a session row: column 8 is read as a Boolean, and columns 4, 5, 7,
            // 10, 11 and 12 may be null. Columns 10, 11 and 12 are decoded by the first, second
            // and third adapters only when non-null.
            2 -> {
                val adapters = (seed as SessionDao).adapters
                val factory = opcode as SessionFactory
                val cursor = p1 as RowCursor
                val column0 = cursor.getLong(0)!!
                val column1 = cursor.getString(1)!!
                val column2 = cursor.getLong(2)!!
                val column3 = cursor.getString(3)!!
                val column4 = cursor.getString(4)
                val column5 = cursor.getString(5)
                val column6 = cursor.getString(6)!!
                val column7 = cursor.getString(7)
                val column8 = cursor.getBoolean(8)!!
                val column9 = cursor.getString(9)!!
                val column10 = cursor.getString(10)
                val decoded10 = if (column10 != null) adapters.first.decode(column10) else null
                val column11 = cursor.getString(11)
                val transportType = if (column11 != null) adapters.second.decode(column11) else null
                val column12 = cursor.getString(12)
                factory.create(
                    column0, column1, column2, column3, column4, column5, column6, column7,
                    column8, column9, decoded10, transportType,
                    if (column12 != null) adapters.third.decode(column12) else null,
                )
            }
            else -> AnimationEntryDisposer(opcode as AnimationHost, seed as AnimationEntry)
        }
    }
}
