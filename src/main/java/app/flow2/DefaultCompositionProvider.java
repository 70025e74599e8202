/*
 * Holds one static value built from RegistrarDefault.INSTANCE.
 */
package app.flow2;

public abstract class DefaultCompositionProvider {
    public static final androidx.compose.runtime.Q_2 defaultComposition = new androidx.compose.runtime.Q_2(RegistrarDefault.INSTANCE);
}
