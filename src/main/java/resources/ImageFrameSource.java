/*
 * Abstract base that is disposable, closeable and receives ImageReader image-available callbacks.
 */
package resources;

import base.Disposable;

import android.media.ImageReader;

public abstract class ImageFrameSource implements Disposable, AutoCloseable, ImageReader.OnImageAvailableListener {}
