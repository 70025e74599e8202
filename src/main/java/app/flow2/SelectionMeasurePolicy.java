/*
 * Measures every child with the same constraints and sizes the layout to the widest child's width
 * and the tallest child's height. The children are placed through PlaceChildren.
 */
package app.flow2;

import app.layout.Measurable;
import app.layout.MeasurePolicy;
import app.layout.MeasureResult;
import app.layout.MeasureScope;
import app.layout.Placeable;

import java.util.ArrayList;
import java.util.List;

public final class SelectionMeasurePolicy implements MeasurePolicy {
    /**
     * Shared stateless instance.
     */
    public static final SelectionMeasurePolicy instance = new SelectionMeasurePolicy();

    @Override
    public final MeasureResult measure_3p2s80s(MeasureScope scope, List list, long j) {
        // Every child is measured first, because both size passes need all of the Placeables.
        ArrayList arrayList = new ArrayList(list.size());
        int size = list.size();
        for (int i = 0; i < size; i++) {
            arrayList.add(((Measurable) list.get(i)).measure(j));
        }
        int size2 = arrayList.size();
        // Both sizes start at 0, so with no children the layout is 0 by 0. Example: children of
        // 10x40 and 30x20 give 30x40.
        int iMax = 0;
        for (int i2 = 0; i2 < size2; i2++) {
            iMax = Math.max(iMax, ((Placeable) arrayList.get(i2)).width);
        }
        int iMax2 = 0;
        int size3 = arrayList.size();
        for (int i3 = 0; i3 < size3; i3++) {
            iMax2 = Math.max(iMax2, ((Placeable) arrayList.get(i3)).height);
        }
        return MeasureScope.layout(scope, iMax, iMax2, new PlaceChildren(0, arrayList));
    }
}
