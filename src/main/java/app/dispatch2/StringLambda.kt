package app.dispatch2

// Merged lambdas that each work with one captured String; [kind] selects the body.
class StringLambda(
    @JvmField val value: String?,
    @JvmField val kind: Int,
) : (Any?) -> Any? {
    override fun invoke(input: Any?): Any? =
        when (kind) {
            // Predicate: input equals the captured String.
            0 -> (input as String?) == value
            1 -> {
                val channelScope = input as I1.O_2
                I1.M_2.c(channelScope, value)
                I1.M_2.d(channelScope, 5)
                Unit
            }
            2 -> {
                val channelScope = input as I1.O_2
                I1.M_2.e(channelScope, L1.i_2(6, value, null))
                I1.M_2.d(channelScope, 0)
                Unit
            }
            else -> {
                val builder = input as pd.t_2
                builder.c(
                    value,
                    arrayOf<pd.f_2>(pd.n_2.b, pd.n_2.c),
                )
                Unit
            }
        }
}
