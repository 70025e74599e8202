package app.inappupdate

import android.app.Activity
import android.os.Looper
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.play.core.install.model.AppUpdateType
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The listener the plugin registers on Play's update check: an available update starts the flow the app asked for. */
@RunWith(RobolectricTestRunner::class)
class AppUpdateListenerTest {
    private fun check(updateType: Int, available: Boolean): FakeAppUpdateManager {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val manager = FakeAppUpdateManager(activity)
        if (available) manager.setUpdateAvailable(2, AppUpdateType.IMMEDIATE)
        val plugin = InAppUpdatePlugin().apply { this.updateType = updateType; appUpdateManager = manager }
        manager.appUpdateInfo.addOnSuccessListener { AppUpdateListener(0, plugin, activity).invoke(it) }
        shadowOf(Looper.getMainLooper()).idle()
        return manager
    }

    @Test
    fun availableUpdateStartsTheImmediateFlowOnlyWhenAskedFor() {
        assertTrue(check(AppUpdateType.IMMEDIATE, available = true).isImmediateFlowVisible)
        assertFalse(check(AppUpdateType.FLEXIBLE, available = true).isImmediateFlowVisible)
        assertFalse(check(AppUpdateType.IMMEDIATE, available = false).isImmediateFlowVisible)
    }
}
