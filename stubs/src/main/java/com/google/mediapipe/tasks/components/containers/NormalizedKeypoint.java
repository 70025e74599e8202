// Stand-in for MediaPipe's NormalizedKeypoint (not served by any registry): a point in 0..1 image units.
package com.google.mediapipe.tasks.components.containers;

public final class NormalizedKeypoint {
    private final float x;
    private final float y;

    public NormalizedKeypoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float x() {
        return x;
    }

    public float y() {
        return y;
    }
}
