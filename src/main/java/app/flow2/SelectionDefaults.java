/*
 * Static constants for selection offset animation: a NaN vector that marks an unset offset, a
 * two-way converter between offsets and vectors, and a value spec.
 */
package app.flow2;

import app.animation.CancelFrameCallback;
import app.animation.FloatVector;
import app.animation.FrameCallbacks;
import app.animation.ValueSpec;
import app.geometry.PackedOffset;
import app.values.Packing;

public abstract class SelectionDefaults {
    public static final FloatVector unsetOffset = new FloatVector(Float.NaN, Float.NaN);
    public static final CancelFrameCallback defaultStyle;
    public static final long smallOffset;
    public static final ValueSpec defaultPolicy;

    static {
        OffsetToVector toVector = OffsetToVector.INSTANCE;
        CancelFrameCallback fallback = FrameCallbacks.DEFAULT;
        // Pairs the offset-to-vector converter with the vector-to-offset converter.
        defaultStyle = new CancelFrameCallback(toVector, VectorToOffset.INSTANCE);
        // Packs 0.01 for both x and y; this packed offset goes into the default ValueSpec.
        smallOffset = Packing.pack(0.01f, 0.01f);
        defaultPolicy = new ValueSpec(new PackedOffset(smallOffset), 3);
    }
}
