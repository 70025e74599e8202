/*
 * Produces one of several values chosen by the kind code when invoked with no arguments, such as
 * the camera system service, a handler from a supplier, or a resumed frame awaiter. The source
 * must have the type that each kind casts to.
 */
package app.camera2

import android.content.Context
import android.hardware.camera2.CameraManager
import android.os.Handler
import androidx.compose.runtime.Recomposer
import androidx.credentials.playservices.controllers.identityauth.createpublickeycredential.CredentialProviderCreatePublicKeyCredentialController
import app.activity.LifecycleOwner
import app.bridge.BarcodeScanner2
import app.concurrent.ResultBox
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellationException

class SystemServiceFunction(val source: Any?, val kind: Int) : () -> Any? {

	override fun invoke(): Any? =
		when (kind) {
			0 -> (source as CameraComponents).managerHolderProvider.get() as CameraManagerHolder

			1 -> (source as BarcodeScanner2).context.getSystemService(Context.CAMERA_SERVICE) as CameraManager

			2 -> (source as Function0<Any?>).invoke() as Handler

			3 -> {
				val recomposer = source as Recomposer

				fun scheduleFrameNotification() =
					synchronized(recomposer.b) {
						val awaiter = recomposer.t()
						val state = recomposer.t.value
						if (state <= Recomposer.State.ShuttingDown) {
							throw CancellationException("Recomposer shutdown; frame clock awaiter will never resume", recomposer.d)
						}
						awaiter
					}

				// When no awaiter is returned, nothing is resumed.
				scheduleFrameNotification()?.resume(Unit)
				Unit
			}

			4 -> CredentialProviderCreatePublicKeyCredentialController.`$r8$lambda$GvK00uElfYLpBvi_bqSrzcaE3Io`(
				source as CredentialProviderCreatePublicKeyCredentialController
			)

			5 -> (source as LifecycleOwner).reportFullyDrawn()

			else -> (source as ArrayList<ResultBox<Unit>>)[0].result()
		}
}
