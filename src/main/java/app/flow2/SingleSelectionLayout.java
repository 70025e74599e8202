/*
 * Holds a start-handle flag, a CrossingInfo and one SelectionPointInfo, and derives the crossing
 * state from the point's offsets.
 */
package app.flow2;

public final class SingleSelectionLayout {
    public final CrossingInfo crossingInfo;
    public final SelectionPointInfo info;
    public final boolean isStartHandle;

    public SingleSelectionLayout(boolean z, CrossingInfo crossing, SelectionPointInfo pointInfo) {
        this.isStartHandle = z;
        this.crossingInfo = crossing;
        this.info = pointInfo;
    }

    public final Crossing crossingState() {
        SelectionPointInfo pointInfo = this.info;
        int i = pointInfo.startOffset;
        int i2 = pointInfo.endOffset;
        // Example: start 3 and end 7 give NOT_CROSSED, start 7 and end 3 give CROSSED, and equal
        // offsets give COLLAPSED.
        return i < i2 ? Crossing.NOT_CROSSED : i > i2 ? Crossing.CROSSED : Crossing.COLLAPSED;
    }

    @Override
    public final String toString() {
        return "SingleSelectionLayout(isStartHandle=" + this.isStartHandle + ", crossed=" + crossingState() + ", info=\n\t" + this.info + ")";
    }
}
