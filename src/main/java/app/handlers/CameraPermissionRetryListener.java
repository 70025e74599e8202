/*
 * Dialog click listener that ignores which dialog and button fired and on each click passes its
 * stored camera permission handler to the handler's static method b.
 */
package app.handlers;

import android.content.DialogInterface;

import com.microsoft.identity.common.internal.providers.oauth2.CameraPermissionRequestHandler;

public final class CameraPermissionRetryListener implements DialogInterface.OnClickListener {

    public final CameraPermissionRequestHandler cameraHandler;


    public CameraPermissionRetryListener(CameraPermissionRequestHandler cameraHandler) {
        this.cameraHandler = cameraHandler;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        CameraPermissionRequestHandler.b(cameraHandler);
    }
}
