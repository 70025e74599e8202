/*
 * Runs model once as a suspending step inside a coroutine state machine written out by hand;
 * invoke builds a new instance for each call and starts it.
 */
package app.wallet.ui2

import app.support.r_2

class WalletCoroutineLambda(val model: SuspendAction, completion: yc.a_2?) :
    Ac.i_2(2, completion), Function2<Any?, Any?, Any?> {

    override fun create(value: Any?, completion: yc.a_2): yc.a_2 = WalletCoroutineLambda(model, completion)
    override fun invoke(p1: Any?, p2: Any?): Any? = ((create(p1, p2 as yc.a_2)) as WalletCoroutineLambda).invokeSuspend(Unit)
    override fun invokeSuspend(rawResult: Any?): Any? {
        val r = zc.a_2.COROUTINE_SUSPENDED
        when (label) {
            0 -> {
                r_2.Y(rawResult)
                // label moves to 1 before model runs, so a resume after suspension enters branch 1
                // and returns Unit instead of calling model again.
                label = 1
                if (model.invoke(this) === r) {
                    return r
                }
            }
            1 -> {
                r_2.Y(rawResult)
            }
            else -> error("call to 'resume' before 'invoke' with coroutine")
        }
        return Unit
    }
    var label = 0
}
