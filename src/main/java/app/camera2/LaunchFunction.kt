/*
 * Performs one of several launch or lookup actions picked by the kind code when invoked with no
 * arguments. The source must have the type that the chosen kind casts to.
 */
package app.camera2

import android.app.Activity
import android.content.Intent
import androidx.credentials.playservices.controllers.identitycredentials.createpasswordcredential.CreatePasswordCredentialController
import androidx.credentials.playservices.controllers.identitycredentials.createpublickeycredential.CreatePublicKeyCredentialController
import app.camera3.ConfigSnapshot
import app.concurrent.ResultBox
import camera.PropertyHolder

class LaunchFunction(val source: Any?, val kind: Int) : () -> Any? {

	override fun invoke() =
		when (kind) {
			0 -> (source as CameraComponents).processSessionProvider.get() as ProcessSession

			1 -> {
				// Restarts the app through its own launcher intent, with the explicit package
				// cleared and FLAG_ACTIVITY_CLEAR_TOP set so the existing task is reused.
				val activity = source as Activity
				activity.packageManager.getLaunchIntentForPackage(activity.packageName)
					?.apply {
						setPackage(null)
						// setFlags replaces any flags the launcher intent already carried rather
						// than adding to them.
						setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
					}
					.also { activity.startActivity(it) }
				Unit
			}

			2 -> {
				CreatePasswordCredentialController.`$r8$lambda$RYYU7unT04J82y_G6JL9ut_wHGE`(source as CreatePasswordCredentialController)
			}

			3 -> {
				CreatePublicKeyCredentialController.`$r8$lambda$Wk2wV1qTJBl56nji4Ebk_U1kGKY`(source as CreatePublicKeyCredentialController)
			}

			// Only the first box in the list is read, and an empty list throws.
			4 -> (source as List<ResultBox<Unit>>)[0].result()

			else -> {
				ConfigSnapshot((source as PropertyHolder).cameraProperties)
			}
		}
}
