/*
 * Exposes one shared arity-1 INSTANCE. Its invoke only type-checks the argument as LayoutResult
 * and returns Unit.
 */
package app.compose.layout

import app.codec.LayoutResult
import kotlin.jvm.internal.t_2

// 레이아웃 결과를 받아 아무것도 하지 않는 콜백.
class EmptyLambda(arity: Int) : t_2<Any?>(arity), Function1<Any?, Any?> {
    override operator fun invoke(result: Any?): Any? {
        result as LayoutResult
        return Unit
    }

    companion object {
        @JvmField
        val INSTANCE = EmptyLambda(1)
    }
}
