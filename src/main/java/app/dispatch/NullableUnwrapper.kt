/*
 * Offers two shared one-argument functions. Kind 0 passes its argument to
 * FocusUtils.getNonNullResource, and any other kind returns Unit for null and throws
 * ClassCastException for anything non-null.
 */
package app.dispatch

import kotlin.jvm.internal.Lambda

/** Kind 0 delegates to [FocusUtils]; kind 1 accepts only null. */
class NullableUnwrapper(
    arity: Int,
    @JvmField val kind: Int,
) : Lambda<Any?>(arity), (Any?) -> Any? {

    override fun invoke(value: Any?): Any? = when (kind) {
        0 -> FocusUtils.getNonNullResource(value)
        else -> { if (value != null) throw ClassCastException(); Unit }
    }

    companion object {
        @JvmField
        val UNWRAP = NullableUnwrapper(1, 0)

        @JvmField
        val NULL_CHECK = NullableUnwrapper(1, 1)
    }
}
