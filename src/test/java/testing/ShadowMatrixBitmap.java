package testing;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyBitmap;

/**
 * Robolectric's legacy Bitmap keeps no pixels for a bitmap made through a matrix other than the
 * identity (a mirrored or rotated camera frame): this one maps each pixel through the matrix, as
 * the device does. Apply it with @Config(shadows = ShadowMatrixBitmap.class).
 */
@Implements(Bitmap.class)
public class ShadowMatrixBitmap extends ShadowLegacyBitmap {
    @Implementation
    protected static Bitmap createBitmap(Bitmap source, int x, int y, int width, int height, Matrix m, boolean filter) {
        if (m == null || m.isIdentity()) return ShadowLegacyBitmap.createBitmap(source, x, y, width, height, m, filter);
        float[] v = new float[9];
        m.getValues(v);
        RectF bounds = new RectF(0, 0, width, height);
        m.mapRect(bounds);
        int w = Math.round(bounds.width());
        int h = Math.round(bounds.height());
        // Inverse of the affine part: a destination pixel's centre back to the source.
        float det = v[0] * v[4] - v[1] * v[3];
        int[] in = new int[width * height];
        source.getPixels(in, 0, width, x, y, width, height);
        int[] out = new int[w * h];
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                float dx = i + 0.5f + bounds.left - v[2];
                float dy = j + 0.5f + bounds.top - v[5];
                int sx = (int) Math.floor((v[4] * dx - v[1] * dy) / det);
                int sy = (int) Math.floor((-v[3] * dx + v[0] * dy) / det);
                if (sx >= 0 && sx < width && sy >= 0 && sy < height) out[j * w + i] = in[sy * width + sx];
            }
        }
        return Bitmap.createBitmap(out, w, h, source.getConfig());
    }
}
