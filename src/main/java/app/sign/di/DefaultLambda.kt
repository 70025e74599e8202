/*
 * Zero-argument function object that returns P0.y_2.a on every call.
 */
package app.sign.di

object DefaultLambda : () -> Any {
    override fun invoke(): Any = P0.y_2.a
}
