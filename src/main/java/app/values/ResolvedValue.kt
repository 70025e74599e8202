/*
 * An AwaitableValue that already holds its result, so await() returns it without suspending, and
 * equality and hashing follow the held value.
 */
package app.values

class ResolvedValue<out T>(override val value: T) : AwaitableValue<T> {

    override suspend fun await(): T = value

    override fun equals(other: Any?): Boolean {
        if (other is ResolvedValue<*>)
            return (value == other.value)
        else
            return false
    }

    override fun hashCode() = value.hashCode()

    override fun toString() = "Value(value=$value)"
}
