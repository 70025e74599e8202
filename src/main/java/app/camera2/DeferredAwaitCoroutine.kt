/*
 * Starts a configuration and suspends until the deferred it returns completes.
 */
package app.camera2

import cameraimpl.FormatSettings

suspend fun CameraSessionManager.awaitConfiguration(
  request: SessionRequest,
  map: Map<*, *>,
  settings: FormatSettings
) {
  val deferred = startConfiguration(request, map, settings)
  deferred.await()
}
