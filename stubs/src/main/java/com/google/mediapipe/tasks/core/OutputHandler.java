// Stand-in for MediaPipe's output handler types (not served by any registry).
package com.google.mediapipe.tasks.core;

public interface OutputHandler {
    interface ResultListener<OutputT, InputT> {
        void run(OutputT result, InputT input);
    }
}
