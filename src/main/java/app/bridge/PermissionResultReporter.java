/*
 * Turns a permission outcome string into a single reply on a method-channel result: granted and
 * denied become success values, and every other outcome becomes an error reply.
 */
package app.bridge;

import io.flutter.plugin.common.MethodChannel;

public final class PermissionResultReporter {
    public final MethodChannel.Result callback;
    public PermissionResultReporter(MethodChannel.Result callback) { this.callback = callback; }
    // A null error means the permission was granted.
    public final void reportScanError(String error) {
        if (error == null) {
            callback.success(true);
        } else if (error.equals("MOBILE_SCANNER_CAMERA_PERMISSION_DENIED")) {
            // Denial is a normal outcome, so it is reported as success(false) rather than as an
            // error.
            callback.success(false);
        } else if (error.equals("MOBILE_SCANNER_CAMERA_PERMISSION_REQUEST_PENDING")) {
            callback.error(
                    "MOBILE_SCANNER_CAMERA_PERMISSION_REQUEST_PENDING",
                    "Another request is ongoing and multiple requests cannot be handled at once.",
                    null);
        } else {
            // Any string not matched above ends here with a generic error code.
            callback.error("MOBILE_SCANNER_GENERIC_ERROR", "An unknown error occurred.", null);
        }
    }
}
