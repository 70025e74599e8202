package app.camera2

import app.core2.CameraUseCase
import cameraimpl.ConfigBuilder

// True when the combined configuration of all use cases expects more than 30 fps.
private fun sizeLimitCheck(owner: CaptureController, items: List<CameraUseCase>): Boolean {
  val builder = ConfigBuilder()
  for (item in items) {
    builder.add(item.sessionConfig)
  }
  val config = builder.build()
  // Only the upper bound counts: a range of 15 to 60 exceeds 30, while 30 to 30 does not.
  return config.repeatingRequest.frameRateRange().upper.toInt() > 30
}
