// Stand-in for MediaPipe's vision task runner (MediaPipe tasks are not served by any registry).
// Instead of a neural model it finds, in the image it is given, the region whose colour stands out
// from the image's border, and reports that region's box (in upright pixels, after the requested
// rotation) with a score: the share of the box that the region fills. Results of the live-stream
// mode arrive on a worker thread, as MediaPipe's do.
package com.google.mediapipe.tasks.vision.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.core.ErrorListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class RegionDetector<R> {
    /** Colour distance (sum over R, G, B) from the border colour above which a pixel belongs to the region. */
    private static final int FOREGROUND_DISTANCE = 60;
    /** Regions smaller than this share of the image are noise. */
    private static final float MIN_AREA = 0.02f;

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ErrorListener errorListener;
    private volatile boolean closed;

    protected RegionDetector(Context context, BaseOptions baseOptions, ErrorListener errorListener) {
        this.errorListener = errorListener;
        String path = baseOptions.modelAssetPath();
        if (path == null) throw new IllegalArgumentException("No model asset path set");
        if (new File(path).isAbsolute()) {
            if (!new File(path).isFile()) throw new IllegalStateException("Model file not found: " + path);
        } else {
            try (InputStream ignored = context.getAssets().open(path)) {
                // The asset exists.
            } catch (IOException e) {
                throw new IllegalStateException("Model asset not found: " + path, e);
            }
        }
    }

    /** Hands the task's result for the region found (null when none) in an upright image of the given size to its listener. */
    protected abstract void report(RectF region, float score, float width, float height, MPImage image);

    protected void submit(MPImage image, int rotationDegrees, long timestampMs) {
        if (closed) throw new IllegalStateException("The task is closed");
        worker.execute(() -> {
            try {
                Bitmap bitmap = image.bitmap();
                boolean swapped = rotationDegrees == 90 || rotationDegrees == 270;
                float width = swapped ? bitmap.getHeight() : bitmap.getWidth();
                float height = swapped ? bitmap.getWidth() : bitmap.getHeight();
                float[] score = new float[1];
                RectF region = findRegion(bitmap, score);
                report(region == null ? null : rotate(region, rotationDegrees, bitmap.getWidth(), bitmap.getHeight()),
                        score[0], width, height, image);
            } catch (RuntimeException e) {
                if (errorListener != null) errorListener.onError(e);
            }
        });
    }

    public void close() {
        closed = true;
        worker.shutdown();
    }

    static RectF findRegion(Bitmap bitmap, float[] score) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int step = Math.max(1, Math.min(w, h) / 120);
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        long r = 0, g = 0, b = 0, n = 0;
        for (int x = 0; x < w; x += step) {
            for (int y : new int[] {0, h - 1}) {
                int p = pixels[y * w + x];
                r += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff; n++;
            }
        }
        for (int y = 0; y < h; y += step) {
            for (int x : new int[] {0, w - 1}) {
                int p = pixels[y * w + x];
                r += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff; n++;
            }
        }
        int br = (int) (r / n), bg = (int) (g / n), bb = (int) (b / n);
        int minX = w, minY = h, maxX = -1, maxY = -1, count = 0;
        for (int y = 0; y < h; y += step) {
            for (int x = 0; x < w; x += step) {
                int p = pixels[y * w + x];
                int d = Math.abs(((p >> 16) & 0xff) - br) + Math.abs(((p >> 8) & 0xff) - bg) + Math.abs((p & 0xff) - bb);
                if (d > FOREGROUND_DISTANCE) {
                    count++;
                    minX = Math.min(minX, x); maxX = Math.max(maxX, x);
                    minY = Math.min(minY, y); maxY = Math.max(maxY, y);
                }
            }
        }
        if (count == 0) return null;
        float boxW = maxX - minX + step, boxH = maxY - minY + step;
        if (boxW * boxH < MIN_AREA * w * h) return null;
        score[0] = Math.min(1f, count * (float) step * step / (boxW * boxH));
        return new RectF(minX, minY, Math.min(w, minX + boxW), Math.min(h, minY + boxH));
    }

    /** The box in the coordinates of the image turned upright by rotating it clockwise by the given degrees. */
    static RectF rotate(RectF box, int degrees, int w, int h) {
        switch (degrees) {
            case 90: return new RectF(h - box.bottom, box.left, h - box.top, box.right);
            case 180: return new RectF(w - box.right, h - box.bottom, w - box.left, h - box.top);
            case 270: return new RectF(box.top, w - box.right, box.bottom, w - box.left);
            default: return box;
        }
    }
}
