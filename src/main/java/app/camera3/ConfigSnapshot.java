/*
 * Copies a camera profile's settings name once, at construction.
 */
package app.camera3;

import C.CameraProfile;

public final class ConfigSnapshot {
    public final String profileName;

    public ConfigSnapshot(CameraProfile cameraProfile) {
        this.profileName = cameraProfile.settings.name;
    }
}
