/*
 * Holds string codes for camera failures, visible only within this module; each value is spelled
 * exactly like the name of its constant.
 */
package me.didit.sdk.core.network

/**
 * Camera error codes.
 */
internal object CameraErrorCodes {
    const val CAMERA_TIMEOUT = "CAMERA_TIMEOUT"
    const val NO_PERMISSIONS_GIVEN = "NO_PERMISSIONS_GIVEN"
    const val WORKER_SERVICE_ERROR = "WORKER_SERVICE_ERROR"
    const val PHOTO_BLOB_NULL = "PHOTO_BLOB_NULL"
    const val UNEXPECTED_CAMERA_ERROR = "UNEXPECTED_CAMERA_ERROR"
    const val NO_VIDEO_BLOBS = "NO_VIDEO_BLOBS"
}
