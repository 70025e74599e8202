// Stand-in for MediaPipe's FaceDetectorResult (not served by any registry).
package com.google.mediapipe.tasks.vision.facedetector;

import com.google.mediapipe.tasks.components.containers.Detection;
import java.util.List;

public final class FaceDetectorResult {
    private final List<Detection> detections;
    private final long timestampMs;

    FaceDetectorResult(List<Detection> detections, long timestampMs) {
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
