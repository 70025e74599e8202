/*
 * Reports a camera exception as an UNEXPECTED_CAMERA_ERROR event for the passive liveness step,
 * tagged with the exception's full class name and a fixed source.
 */
package me.didit.sdk.features.face.ui

import me.didit.sdk.core.network.EventService
import me.didit.sdk.models.SessionEventComponent
import me.didit.sdk.models.SessionEventStep

internal object CameraErrorLogger : Function1<Exception, Unit> {
    override fun invoke(p1: Exception) {
        // The exception's simple class name stands in when its message is null.
        EventService.cameraErrorLog(
            "UNEXPECTED_CAMERA_ERROR",
            SessionEventStep.FACE_PASSIVE_LIVENESS,
            SessionEventComponent.FACE_CAMERA,
            p1.message ?: p1.javaClass.simpleName,
            mapOf(
                "exception_class" to p1.javaClass.name,
                "source" to "CameraManager.setupAndStartSession"
            )
        )
    }
}
