package app.camera4

import app.camera.ErrorCode

/** Emitted when the camera is being closed. */
public data class CameraStateClosing
/**
 * Carries only the error code, which is null when no error caused the close.
 */
public constructor(
  /** The [ErrorCode], if the camera was closed due to an error. */
  public val cameraErrorCode: ErrorCode?
) : CameraState()
