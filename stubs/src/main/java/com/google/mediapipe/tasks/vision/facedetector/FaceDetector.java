// Stand-in for MediaPipe's FaceDetector (not served by any registry). It reports the region that
// stands out from the image's border as a face when its score reaches the minimum confidence, with
// the six keypoints (eyes, nose tip, mouth centre, ear tragions) placed where a frontal face within
// that box has them, in 0..1 units of the upright image.
package com.google.mediapipe.tasks.vision.facedetector;

import android.content.Context;
import android.graphics.RectF;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.components.containers.Category;
import com.google.mediapipe.tasks.components.containers.Detection;
import com.google.mediapipe.tasks.components.containers.NormalizedKeypoint;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.core.ErrorListener;
import com.google.mediapipe.tasks.core.OutputHandler;
import com.google.mediapipe.tasks.vision.core.ImageProcessingOptions;
import com.google.mediapipe.tasks.vision.core.RegionDetector;
import com.google.mediapipe.tasks.vision.core.RunningMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * Only live-stream detection exists in this stub; MediaPipe's FaceDetector also offers detect and
 * detectForVideo.
 */
public final class FaceDetector extends RegionDetector<FaceDetectorResult> {
    /** Keypoints as fractions of the face box: right eye, left eye, nose tip, mouth centre, right and left ear tragion. */
    private static final float[][] KEYPOINTS = {
        {0.3f, 0.4f}, {0.7f, 0.4f}, {0.5f, 0.58f}, {0.5f, 0.78f}, {0.02f, 0.5f}, {0.98f, 0.5f}
    };

    private final FaceDetectorOptions options;
    private long timestampMs;

    private FaceDetector(Context context, FaceDetectorOptions options) {
        super(context, options.baseOptions, options.errorListener);
        this.options = options;
    }

    public static FaceDetector createFromOptions(Context context, FaceDetectorOptions options) {
        return new FaceDetector(context, options);
    }

    public void detectAsync(MPImage image, long timestampMs) {
        detectAsync(image, ImageProcessingOptions.builder().build(), timestampMs);
    }

    /**
     * Timestamps go unchecked here, whereas MediaPipe's live stream requires them to increase from
     * call to call.
     */
    public void detectAsync(MPImage image, ImageProcessingOptions processing, long timestampMs) {
        if (options.runningMode != RunningMode.LIVE_STREAM) throw new IllegalStateException("Not in live-stream mode");
        this.timestampMs = timestampMs;
        submit(image, processing.rotationDegrees(), timestampMs);
    }

    @Override
    protected void report(RectF box, float score, float width, float height, MPImage image) {
        List<Detection> detections = new ArrayList<>();
        if (box != null && score >= options.minDetectionConfidence) {
            List<NormalizedKeypoint> keypoints = new ArrayList<>();
            for (float[] k : KEYPOINTS) {
                keypoints.add(new NormalizedKeypoint((box.left + k[0] * box.width()) / width, (box.top + k[1] * box.height()) / height));
            }
            detections.add(new Detection(box, Collections.singletonList(new Category(score, "face")), Optional.of(keypoints)));
        }
        FaceDetectorResult result = new FaceDetectorResult(detections, timestampMs);
        if (options.resultListener != null) options.resultListener.run(result, image);
    }

    public static final class FaceDetectorOptions {
        final BaseOptions baseOptions;
        final float minDetectionConfidence;
        final RunningMode runningMode;
        final OutputHandler.ResultListener<FaceDetectorResult, MPImage> resultListener;
        final ErrorListener errorListener;

        private FaceDetectorOptions(Builder b) {
            baseOptions = b.baseOptions;
            minDetectionConfidence = b.minDetectionConfidence;
            runningMode = b.runningMode;
            resultListener = b.resultListener;
            errorListener = b.errorListener;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            private BaseOptions baseOptions;
            private float minDetectionConfidence = 0.5f;
            private RunningMode runningMode = RunningMode.IMAGE;
            private OutputHandler.ResultListener<FaceDetectorResult, MPImage> resultListener;
            private ErrorListener errorListener;

            public Builder setBaseOptions(BaseOptions baseOptions) { this.baseOptions = baseOptions; return this; }
            public Builder setMinDetectionConfidence(float confidence) { this.minDetectionConfidence = confidence; return this; }
            public Builder setRunningMode(RunningMode mode) { this.runningMode = mode; return this; }
            public Builder setResultListener(OutputHandler.ResultListener<FaceDetectorResult, MPImage> l) { this.resultListener = l; return this; }
            public Builder setErrorListener(ErrorListener l) { this.errorListener = l; return this; }

            /**
             * Only a live-stream listener is required here; MediaPipe also rejects a result
             * listener in image or video mode.
             */
            public FaceDetectorOptions build() {
                if (runningMode == RunningMode.LIVE_STREAM && resultListener == null) {
                    throw new IllegalArgumentException("A result listener is needed in live-stream mode");
                }
                return new FaceDetectorOptions(this);
            }
        }
    }
}
