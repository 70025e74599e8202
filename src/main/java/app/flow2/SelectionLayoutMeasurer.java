/*
 * Positions a popup for a selection handle from an offset provider. It remembers the last
 * specified offset, so the popup keeps that position while the current offset is unspecified.
 */
package app.flow2;

import app.align.Alignment;
import app.popup.PositionProvider;
import app.unit.Direction;
import app.unit.IntBounds;
import app.unit.IntOffsets;
import app.values.Packing;

public final class SelectionLayoutMeasurer implements PositionProvider {
    public final Alignment layout;
    public final OffsetProvider source;
    /**
     * The last offset used; it starts at 0, so an unspecified first read uses packed zero.
     */
    public long lastValue;

    public SelectionLayoutMeasurer(Alignment alignment, OffsetProvider offsetProvider) {
        this.layout = alignment;
        this.source = offsetProvider;
        this.lastValue = 0L;
    }

    @Override
    public final long calculatePosition(IntBounds bounds, long j, Direction direction, long j2) {
        long offset = this.source.currentOffset();
        // Fall back to the last known offset while the current one is unspecified.
        if (!Packing.isSpecified(offset)) {
            offset = this.lastValue;
        }
        this.lastValue = offset;

        // Aligns the size j2 by layout direction. The result is added to the anchor bounds'
        // top-left together with the converted offset.
        long computedSize = this.layout.align(j2, 0L, direction);
        long centered = org.slf4j.helpers.k_2.p0(offset);

        return IntOffsets.plus(IntOffsets.plus(bounds.topLeft(), centered), computedSize);
    }
}
