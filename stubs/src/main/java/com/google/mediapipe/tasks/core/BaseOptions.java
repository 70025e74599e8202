// Stand-in for MediaPipe's BaseOptions (not served by any registry): the model file and delegate.
package com.google.mediapipe.tasks.core;

public final class BaseOptions {
    private final String modelAssetPath;
    private final Delegate delegate;

    private BaseOptions(String modelAssetPath, Delegate delegate) {
        this.modelAssetPath = modelAssetPath;
        this.delegate = delegate;
    }

    public String modelAssetPath() {
        return modelAssetPath;
    }

    public Delegate delegate() {
        return delegate;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String modelAssetPath;
        private Delegate delegate = Delegate.CPU;

        public Builder setModelAssetPath(String path) {
            this.modelAssetPath = path;
            return this;
        }

        public Builder setDelegate(Delegate delegate) {
            this.delegate = delegate;
            return this;
        }

        /**
         * A null path passes here and fails only when a task is created; MediaPipe's build throws
         * without exactly one model source.
         */
        public BaseOptions build() {
            return new BaseOptions(modelAssetPath, delegate);
        }
    }
}
