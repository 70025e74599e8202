/*
 * Maps the current cursor row to the Boolean in its first column; a null value there throws
 * NullPointerException at the non-null assertion.
 */
package app.namespace

import app.coroutines2.DriverCursor
import app.values.SqlCursor
import kotlin.jvm.internal.Lambda

object BooleanCursorMapper : Lambda<Any?>(1), Function1<Any?, Any?> {

    override fun invoke(arg1: Any?): Any? {
        val cursor = arg1 as SqlCursor
        val value = (cursor as DriverCursor).getBoolean(0)
        return value!!
    }
}
