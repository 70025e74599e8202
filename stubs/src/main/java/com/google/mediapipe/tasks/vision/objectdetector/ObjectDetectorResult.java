// Stand-in for MediaPipe's ObjectDetectorResult (not served by any registry).
package com.google.mediapipe.tasks.vision.objectdetector;

import com.google.mediapipe.tasks.components.containers.Detection;
import java.util.List;

public final class ObjectDetectorResult {
    private final List<Detection> detections;
    private final long timestampMs;

    ObjectDetectorResult(List<Detection> detections, long timestampMs) {
        this.detections = detections;
        this.timestampMs = timestampMs;
    }

    public List<Detection> detections() {
        return detections;
    }

    public long timestampMs() {
        return timestampMs;
    }
}
