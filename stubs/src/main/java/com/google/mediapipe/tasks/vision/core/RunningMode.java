// Stand-in for MediaPipe's RunningMode (not served by any registry).
package com.google.mediapipe.tasks.vision.core;

public enum RunningMode { IMAGE, VIDEO, LIVE_STREAM }
