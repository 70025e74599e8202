/*
 * Measures and places two kinds of children. Children whose l() is a MarkerNode are measured
 * through w0.m with the leading function. The others are paired by index with boxes from the
 * trailing function, measured with a constraint built from the floored box.d() and box.b(), and
 * offset by the rounded a and b. Both results go to one B1.v0_2 placement block inside a layout
 * sized from the constraints.
 */
package app.compose.layout;

import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;
import kotlin.jvm.functions.Function0;

public final class ColumnMeasurePolicy implements y1.N_2 {
    public final Function0 leadingContent;
    public final Function0 trailingContent;

    public ColumnMeasurePolicy(Function0 function0, Function0 function02) {
        this.leadingContent = function0;
        this.trailingContent = function02;
    }

    @Override
    public final y1.O_2 measure_3p2s80s(y1.P_2 measureScope, List list, long constraints) {
        int size = list.size();
        ArrayList others = new ArrayList<>(size);
        int count = list.size();
        for (int i = 0; i < count; i++) {
            Object next = list.get(i);
            if (!(((y1.M_2) next).l() instanceof MarkerNode)) {
                others.add(next);
            }
        }
        // A null list from the trailing function leaves placed null, and it is passed on as is.
        List boxes = (List) this.trailingContent.invoke();
        ArrayList placed = null;
        if (boxes != null) {
            placed = new ArrayList<>(boxes.size());
            int boxCount = boxes.size();
            // Index i pairs box i with non-marker child i, and a null box skips that child. With
            // boxes [b0, null, b2], children 0 and 2 are measured and child 1 never is. The
            // non-marker list must be at least one longer than the index of the last non-null box.
            for (int i = 0; i < boxCount; i++) {
                h1.c_2 box = (h1.c_2) boxes.get(i);
                Pair pair;
                if (box != null) {
                    y1.d0_2 placeable = ((y1.M_2) others.get(i))
                            .T(X1.b_2.b((int) (float) Math.floor(box.d()), (int) (float) Math.floor(box.b()), 5));
                    // Offsets are rounded, so a = 10.6 and b = 3.2 give 11 and 3, while the
                    // constraint values above are floored, so 10.6 there becomes 10.
                    long offset = org.slf4j.helpers.k_2.f(Math.round(box.a), Math.round(box.b));
                    pair = new Pair<>(placeable, new X1.j_2(offset));
                } else {
                    pair = null;
                }
                if (pair != null) {
                    placed.add(pair);
                }
            }
        }

        ArrayList markers = new ArrayList<>(list.size());
        int markerCount = list.size();
        for (int i = 0; i < markerCount; i++) {
            Object next = list.get(i);
            if (((y1.M_2) next).l() instanceof MarkerNode) {
                markers.add(next);
            }
        }
        ArrayList placeables = w0.m(markers, this.leadingContent);
        return y1.P_2.C0(measureScope, X1.a_2.h(constraints), X1.a_2.g(constraints), new B1.v0_2(2, placed, placeables));
    }
}
