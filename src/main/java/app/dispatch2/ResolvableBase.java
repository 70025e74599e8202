/*
 * StateBase subclass that always passes false upward and leaves resolve() to subclasses.
 */
package app.dispatch2;

public abstract class ResolvableBase extends StateBase {
    public abstract Object resolve();

    protected ResolvableBase() {
        super(false);
    }
}
