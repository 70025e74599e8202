package app.camera4

import app.camera.CameraId
import app.camera.ErrorCode
import app.util.DurationNs

/** Camera state after the camera has been closed. */
public data class CameraStateClosed
/**
 * Every field after cameraClosedReason is nullable and independent of it, so readers must handle
 * null for each; the durations are DurationNs values.
 */
public constructor(
  /** Id of the camera device. */
  public val cameraId: CameraId,

  /** A [CloseReason] describing why the camera was closed. */
  public val cameraClosedReason: CloseReason,

  /** Number of times the camera has been retried. */
  public val cameraRetryCount: Int?,

  /** Amount of time the camera has spent waiting to be retried. */
  public val cameraRetryDurationNs: DurationNs?,

  /** The exception reported for the camera, if any. */
  public val cameraException: Throwable?,

  /** Amount of time the camera spent in the opening state. */
  public val cameraOpenDurationNs: DurationNs?,

  /** Amount of time the camera spent in the active state. */
  public val cameraActiveDurationNs: DurationNs?,

  /** Amount of time the camera spent waiting for the camera to be closed. */
  public val cameraClosingDurationNs: DurationNs?,

  /** The [ErrorCode], if the camera was closed due to an error. */
  public val cameraErrorCode: ErrorCode?,
) : CameraState()
