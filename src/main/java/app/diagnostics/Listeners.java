/*
 * Holds one shared NoOpListener, created when the class loads.
 */
package app.diagnostics;

public abstract class Listeners {
    public static final NoOpListener noOpListener = new NoOpListener();
}
