/*
 * Continuation for owner.c: each resume stores the result, sets the sign bit of label and calls
 * owner.c again with null and zero arguments and this continuation.
 */
package app.sign.di

class SuspendCallContinuation(
    val owner: u3_2,
    completion: Ac.c_2,
) : Ac.c_2(completion) {
    var savedValue: Float = 0f
    var savedTarget: s0.m? = null
    var savedRef: kotlin.jvm.internal.H_2? = null
    var result: Any? = null
    var label: Int = 0

    override fun invokeSuspend(result: Any): Any? {
        this.result = result
        // Marks the call as resumed.
        label = label or Int.MIN_VALUE
        return owner.c(null, 0.0f, null, null, this)
    }
}
