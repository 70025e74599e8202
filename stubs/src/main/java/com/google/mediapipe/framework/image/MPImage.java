// Stand-in for MediaPipe's image container (MediaPipe tasks are not served by any registry): holds the bitmap.
package com.google.mediapipe.framework.image;

import android.graphics.Bitmap;

public class MPImage {
    final Bitmap bitmap;

    MPImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap bitmap() {
        return bitmap;
    }
}
