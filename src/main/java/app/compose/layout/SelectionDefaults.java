/*
 * Keeps one shared X0.i_2, made at class load from false, a fixed int and DefaultTransition.a.
 */
package app.compose.layout;

public abstract class SelectionDefaults {
    public static final X0.i_2 defaultTransition = new X0.i_2(false, 997835932, DefaultTransition.a);

    static {
        Transitions transitions = Transitions.a;
        new X0.i_2(false, 2105616367, transitions);
    }
}
