// Stand-in for MediaPipe's ObjectDetector (not served by any registry). It reports the region that
// stands out from the image's border as one "document" detection when its score (how fully the
// region fills its box: a card or page does, a loose shape does not) reaches the threshold.
package com.google.mediapipe.tasks.vision.objectdetector;

import android.content.Context;
import android.graphics.RectF;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.components.containers.Category;
import com.google.mediapipe.tasks.components.containers.Detection;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.core.ErrorListener;
import com.google.mediapipe.tasks.core.OutputHandler;
import com.google.mediapipe.tasks.vision.core.RegionDetector;
import com.google.mediapipe.tasks.vision.core.RunningMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

public final class ObjectDetector extends RegionDetector<ObjectDetectorResult> {
    private final ObjectDetectorOptions options;
    private long timestampMs;

    private ObjectDetector(Context context, ObjectDetectorOptions options) {
        super(context, options.baseOptions, options.errorListener);
        this.options = options;
    }

    public static ObjectDetector createFromOptions(Context context, ObjectDetectorOptions options) {
        return new ObjectDetector(context, options);
    }

    public void detectAsync(MPImage image, long timestampMs) {
        if (options.runningMode != RunningMode.LIVE_STREAM) throw new IllegalStateException("Not in live-stream mode");
        this.timestampMs = timestampMs;
        // Rotation is fixed at 0 and there is no ImageProcessingOptions overload here, unlike
        // MediaPipe's detectAsync; timestamps also go unchecked, where MediaPipe requires them to
        // increase.
        submit(image, 0, timestampMs);
    }

    @Override
    protected void report(RectF region, float score, float width, float height, MPImage image) {
        List<Detection> detections = new ArrayList<>();
        // At most one detection is reported whatever maxResults allows, and a maxResults of 0 is
        // accepted and yields none, while MediaPipe can report several and rejects a maxResults
        // that is not positive.
        if (region != null && score >= options.scoreThreshold && options.maxResults != 0) {
            detections.add(new Detection(region, Collections.singletonList(new Category(score, "document")), Optional.empty()));
        }
        ObjectDetectorResult result = new ObjectDetectorResult(detections, timestampMs);
        if (options.resultListener != null) options.resultListener.run(result, image);
    }

    public static final class ObjectDetectorOptions {
        final BaseOptions baseOptions;
        final float scoreThreshold;
        final int maxResults;
        final RunningMode runningMode;
        final OutputHandler.ResultListener<ObjectDetectorResult, MPImage> resultListener;
        final ErrorListener errorListener;

        private ObjectDetectorOptions(Builder b) {
            baseOptions = b.baseOptions;
            scoreThreshold = b.scoreThreshold;
            maxResults = b.maxResults;
            runningMode = b.runningMode;
            resultListener = b.resultListener;
            errorListener = b.errorListener;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            private BaseOptions baseOptions;
            private float scoreThreshold;
            private int maxResults = -1;
            private RunningMode runningMode = RunningMode.IMAGE;
            private OutputHandler.ResultListener<ObjectDetectorResult, MPImage> resultListener;
            private ErrorListener errorListener;

            public Builder setBaseOptions(BaseOptions baseOptions) { this.baseOptions = baseOptions; return this; }
            public Builder setScoreThreshold(float threshold) { this.scoreThreshold = threshold; return this; }
            public Builder setMaxResults(int maxResults) { this.maxResults = maxResults; return this; }
            public Builder setRunningMode(RunningMode mode) { this.runningMode = mode; return this; }
            public Builder setResultListener(OutputHandler.ResultListener<ObjectDetectorResult, MPImage> l) { this.resultListener = l; return this; }
            public Builder setErrorListener(ErrorListener l) { this.errorListener = l; return this; }

            public ObjectDetectorOptions build() {
                if (runningMode == RunningMode.LIVE_STREAM && resultListener == null) {
                    throw new IllegalArgumentException("A result listener is needed in live-stream mode");
                }
                return new ObjectDetectorOptions(this);
            }
        }
    }
}
