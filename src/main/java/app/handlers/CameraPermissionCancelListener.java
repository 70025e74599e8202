/*
 * Dialog click listener that ignores which dialog and button fired and on each click passes its
 * stored camera permission handler to that handler's static method a.
 */
package app.handlers;

import android.content.DialogInterface;

import com.microsoft.identity.common.internal.providers.oauth2.CameraPermissionRequestHandler;

/**
 * Forwards a dialog button click to the camera permission handler.
 */
public final class CameraPermissionCancelListener implements DialogInterface.OnClickListener {

    /**
     * Set once at construction and handed on at every click.
     */
    public final CameraPermissionRequestHandler cameraHandler;

    public CameraPermissionCancelListener(CameraPermissionRequestHandler cameraHandler) {
        this.cameraHandler = cameraHandler;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        CameraPermissionRequestHandler.a(cameraHandler);
    }
}
