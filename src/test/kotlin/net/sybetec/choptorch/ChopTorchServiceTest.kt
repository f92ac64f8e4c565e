/*
 * Robolectric tests that create ChopTorchService directly and drive it through its notification
 * actions, simulated sensor readings and a boot broadcast. Each test starts from Phone.setUp,
 * which fits a back camera with a flash and adds motion sensors. prefs reads the same preference
 * file as the code under test.
 */
package net.sybetec.choptorch

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChopTorchServiceTest {

    private lateinit var prefs: PreferencesManager

    @Before
    fun setUp() {
        Phone.setUp()
        prefs = PreferencesManager(Phone.app)
    }

    @Test
    fun itsNotificationTogglesTheTorchAndStopsDetection() {
        val controller = Robolectric.buildService(ChopTorchService::class.java).create()
        val service = controller.get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("ChopTorch is ready", notification.extras.getString("android.title"))
        assertEquals(listOf("Toggle torch", "Stop"), notification.actions.map { it.title.toString() })
        // Replays the exact intent wrapped by a notification action, and uses the action's index
        // as the startId too.
        fun run(action: Int) = controller.withIntent(shadowOf(notification.actions[action].actionIntent).savedIntent).startCommand(0, action)

        run(0)
        assertTrue(Phone.torchLit)
        run(1)
        assertFalse(prefs.isServiceEnabled())
        assertTrue(shadowOf(service).isStoppedBySelf)
        controller.destroy()
        // After destroy, the detector must no longer be registered with the sensor manager.
        assertFalse(shadowOf(Phone.sensorManager).hasListener(service.shakeDetector))
    }

    @Test
    fun aDoubleChopTogglesTheTorchOnlyWhileAccessIsActive() {
        Robolectric.buildService(ChopTorchService::class.java).create()
        Phone.doubleChop()
        assertTrue(Phone.torchLit)

        // Lets time pass so that the next spikes form a fresh gesture. With the trial then expired
        // and no lifetime unlock, the torch stays lit because the callback skips the toggle.
        Phone.idle(1_000)
        prefs.expireTrialForTesting()
        Phone.doubleChop()
        assertTrue(Phone.torchLit)
    }

    @Test
    fun bootStartsDetectionOnlyWhenStartOnBootAndTheServiceAreOn() {
        fun boot(): Intent? {
            Phone.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
            Phone.idle()
            return shadowOf(Phone.app).nextStartedService
        }
        // Start on boot defaults to false, so the first boot starts nothing; disabling the service
        // later blocks the start again.
        assertNull(boot())
        prefs.setStartOnBoot(true)
        assertEquals(ChopTorchService::class.java.name, boot()!!.component!!.className)
        prefs.setServiceEnabled(false)
        assertNull(boot())
    }
}
