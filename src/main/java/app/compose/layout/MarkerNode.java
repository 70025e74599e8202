/*
 * Tag node: l() returns itself, which ColumnMeasurePolicy checks with instanceof to split marker
 * children from the others.
 */
package app.compose.layout;

public final class MarkerNode implements y1.Z_2 {
    public final s1_2 modifierHost;

    public MarkerNode(s1_2 s1_2Var) {
        this.modifierHost = s1_2Var;
    }

    @Override
    public final Object l() {
        return this;
    }
}
