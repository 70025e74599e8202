// Stand-in for MediaPipe's ImageProcessingOptions (not served by any registry): the rotation to undo.
package com.google.mediapipe.tasks.vision.core;

public final class ImageProcessingOptions {
    private final int rotationDegrees;

    private ImageProcessingOptions(int rotationDegrees) {
        this.rotationDegrees = rotationDegrees;
    }

    public int rotationDegrees() {
        return rotationDegrees;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private int rotationDegrees;

        public Builder setRotationDegrees(int degrees) {
            this.rotationDegrees = degrees;
            return this;
        }

        /**
         * Any rotation builds in this stub, unlike MediaPipe, whose build rejects degrees that are
         * not a multiple of 90.
         */
        public ImageProcessingOptions build() {
            return new ImageProcessingOptions(rotationDegrees);
        }
    }
}
