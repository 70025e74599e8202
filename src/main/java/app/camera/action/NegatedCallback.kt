/*
 * Calls the wrapped callback with the opposite of the stored boolean.
 */
package app.camera.action

class NegatedCallback(
    private val callback: Function1<Boolean, Unit>,
    private val value: Boolean,
) : Function0<Unit> {
    override fun invoke() {
        callback.invoke(!value)
    }
}
