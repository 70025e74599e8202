/*
 * Adapts a SelectionController to OffsetProvider by asking it for the start or end handle
 * position, chosen by isStart.
 */
package app.flow2;

public final class SelectionOffsetSource implements OffsetProvider {
    public final boolean isStart;
    public final SelectionController owner;

    public SelectionOffsetSource(SelectionController controller, boolean z) {
        this.owner = controller;
        this.isStart = z;
    }

    @Override
    public final long currentOffset() {
        return this.owner.handlePosition(this.isStart);
    }
}
