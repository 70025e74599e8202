package app.inappupdate

import android.app.Activity
import android.os.Looper
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.play.core.install.model.AppUpdateType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The listener on Play's update check when the activity comes back: an immediate update the app
 * started and left in progress has its flow started again. Play's fake manager gives an in-progress
 * check no update intents, so it refuses the start and its flow flag never drops while the update
 * runs: the manager here records the starts asked of it.
 */
@RunWith(RobolectricTestRunner::class)
class AppUpdateListenerTest {
    private class Recording(private val fake: FakeAppUpdateManager) : AppUpdateManager by fake {
        val started = mutableListOf<Pair<Int, Int>>()
        override fun startUpdateFlowForResult(info: AppUpdateInfo, activity: Activity, options: AppUpdateOptions, requestCode: Int): Boolean {
            started += options.appUpdateType() to requestCode
            return fake.startUpdateFlowForResult(info, activity, options, requestCode)
        }
    }

    private fun resume(askedType: Int, inProgress: Boolean): List<Pair<Int, Int>> {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val fake = FakeAppUpdateManager(activity).apply { setUpdateAvailable(2, AppUpdateType.IMMEDIATE) }
        if (inProgress) {
            fake.startUpdateFlowForResult(fake.appUpdateInfo.result, activity, AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE), 1276)
            fake.userAcceptsUpdate()
            fake.downloadStarts()
        }
        val manager = Recording(fake)
        val plugin = InAppUpdatePlugin().apply { updateType = askedType; appUpdateManager = manager }
        manager.appUpdateInfo.addOnSuccessListener { AppUpdateListener(0, plugin, activity).invoke(it) }
        shadowOf(Looper.getMainLooper()).idle()
        return manager.started
    }

    @Test
    fun resumeStartsTheImmediateFlowOfAnUpdateInProgress() {
        assertEquals(listOf(AppUpdateType.IMMEDIATE to 1276), resume(AppUpdateType.IMMEDIATE, inProgress = true))
        assertEquals(emptyList<Pair<Int, Int>>(), resume(AppUpdateType.FLEXIBLE, inProgress = true))
        // An update only available is the app's own call to start, not the resume check's.
        assertEquals(emptyList<Pair<Int, Int>>(), resume(AppUpdateType.IMMEDIATE, inProgress = false))
    }
}
