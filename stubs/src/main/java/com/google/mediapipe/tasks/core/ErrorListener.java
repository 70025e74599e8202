// Stand-in for MediaPipe's ErrorListener (not served by any registry).
package com.google.mediapipe.tasks.core;

public interface ErrorListener {
    void onError(RuntimeException e);
}
