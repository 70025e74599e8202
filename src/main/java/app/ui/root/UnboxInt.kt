/*
 * A shared singleton that converts any Number to Int through toInt, throwing ClassCastException
 * for input that is not a Number.
 */
package app.ui.root

public class UnboxInt private constructor() : (Any) -> Int {
    override operator fun invoke(p1: Any): Int = (p1 as Number).toInt()

    public companion object {
        public val instance: UnboxInt = UnboxInt()
    }
}
