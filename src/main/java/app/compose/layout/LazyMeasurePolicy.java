/*
 * Sizes the layout from X1.a_2.h and g of the constraints, and hands every child, together with
 * this policy and its content function, to a B1.K0 placement block.
 */
package app.compose.layout;

import java.util.List;

import kotlin.jvm.functions.Function0;

public final class LazyMeasurePolicy implements y1.N_2 {
    public final Function0 content;

    public LazyMeasurePolicy(Function0 function0) {
        this.content = function0;
    }

    @Override
    public final y1.O_2 measure_3p2s80s(y1.P_2 measureScope, List list, long constraints) {
        return y1.P_2.C0(measureScope, X1.a_2.h(constraints), X1.a_2.g(constraints), new B1.K0(2, list, this));
    }
}
