/*
 * Sets up the path, paints and colors used to draw a shadow. The three colors come from one base
 * color passed through p2.a_2.e with 68, 20 and 0. The spot paint takes the penumbra color, the
 * background paint takes color 0, and the umbra paint is copied from the fill-style penumbra
 * paint. The shared color arrays are zero-filled and match their position arrays in length, 3 and
 * 4.
 */
package app.drawing;

import android.graphics.Paint;
import android.graphics.Path;

public final class ShadowDrawer {

    public static final int[] ambientColors = new int[3];
    public static final float[] ambientPositions = {0.0f, 0.5f, 1.0f};
    public static final int[] spotColors = new int[4];
    public static final float[] spotPositions = {0.0f, 0.0f, 0.5f, 1.0f};
    public final Path path;
    public final Paint backgroundPaint;
    public final Paint spotPaint;
    public final int penumbraColor;
    public final Paint penumbraPaint;
    public final int umbraColor;
    public final Paint umbraPaint;
    public final int outerColor;

    public ShadowDrawer() {
        Path shadowPath = new Path();
        this.path = shadowPath;
        Paint background = new Paint();
        this.backgroundPaint = background;
        Paint spot = new Paint();
        this.spotPaint = spot;
        this.penumbraColor = p2.a_2.e(-16777216, 68);
        this.umbraColor = p2.a_2.e(-16777216, 20);
        int transparentColor = p2.a_2.e(-16777216, 0);
        this.outerColor = transparentColor;
        spot.setColor(this.penumbraColor);
        background.setColor(0);
        // umbraPaint is made with Paint's copy constructor after the fill style is set, so it also
        // starts with FILL. Later changes to either paint do not reach the other.
        Paint fillPaint = new Paint(4);
        fillPaint.setStyle(Paint.Style.FILL);
        this.penumbraPaint = fillPaint;
        this.umbraPaint = new Paint(fillPaint);
    }
}
