/*
 * Immutable description of one selection handle: which handle it is, its packed position, its
 * anchor button and whether it is visible. It provides value equality, hashing and a readable
 * string form.
 */
package app.flow2;

import app.compose.layout.Handle;
import app.geometry.PackedOffset;
import app.tasks.HashingUtils;
import app.text.HashCombiner;

public final class SelectionHandleInfo {
    public final MouseButton anchor;
    public final Handle handle;
    public final long position;
    public final boolean visible;

    /**
     * The position is a packed offset stored as a long; the anchor reuses the MouseButton values.
     */
    public SelectionHandleInfo(Handle handleType, long j, MouseButton mouseButton, boolean z) {
        this.handle = handleType;
        this.position = j;
        this.anchor = mouseButton;
        this.visible = z;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SelectionHandleInfo)) {
            return false;
        }
        SelectionHandleInfo selectionHandleInfo = (SelectionHandleInfo) obj;
        // The position is compared with PackedOffset.areEqual; the enums and the visibility flag
        // are compared directly.
        return this.handle == selectionHandleInfo.handle && PackedOffset.areEqual(this.position, selectionHandleInfo.position) && this.anchor == selectionHandleInfo.anchor && this.visible == selectionHandleInfo.visible;
    }

    @Override
    public final int hashCode() {
        // The hash folds the fields in the order handle, position, anchor, visible, multiplying by
        // 31 at each step, and covers the same fields that equals compares.
        return Boolean.hashCode(this.visible) + ((this.anchor.hashCode() + HashingUtils.combine(this.handle.hashCode() * 31, 31, this.position)) * 31);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("SelectionHandleInfo(handle=");
        sb.append(this.handle);
        sb.append(", position=");
        sb.append((Object) PackedOffset.asString(this.position));
        sb.append(", anchor=");
        sb.append(this.anchor);
        sb.append(", visible=");
        // HashCombiner.finish appends the visible flag and the closing parenthesis.
        return HashCombiner.finish(sb, this.visible, ')');
    }
}
