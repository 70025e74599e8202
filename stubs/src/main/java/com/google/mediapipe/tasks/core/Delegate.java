// Stand-in for MediaPipe's inference delegate choice (not served by any registry).
package com.google.mediapipe.tasks.core;

public enum Delegate { CPU, GPU }
