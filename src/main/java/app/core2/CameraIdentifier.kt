/*
 * Identifies a camera by a non-empty list of ID strings and an optional compatibility ID, with
 * equality from the data class and a readable toString.
 */
package app.core2

import camera.CompatibilityId
import util.Preconditions

data class CameraIdentifier(
    val cameraIds: ArrayList<String>,
    val compatId: CompatibilityId?,
) {
    init {
        Preconditions.checkArgument(!cameraIds.isEmpty(), "Camera ID set cannot be empty.")
    }

    val internalId: String
        get() {
            Preconditions.checkState(
                cameraIds.size == 1,
                "getInternalId() is only available for single-camera identifiers."
            )
            return cameraIds.first()
        }

    override fun toString() = buildString {
        append("CameraIdentifier{cameraIds=")
        append(cameraIds.joinToString(","))
        val compatId = compatId
        // The compat part appears only when it is set; for example, ids ["0","1"] without one
        // print CameraIdentifier{cameraIds=0,1}.
        val str2 = if (compatId == null) "" else ", compatId=$compatId"
        append(str2)
        append('}')
    }
}
