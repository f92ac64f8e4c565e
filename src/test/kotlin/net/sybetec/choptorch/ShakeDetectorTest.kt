/*
 * Checks through Phone's sensor helpers that ShakeDetector calls its callback once per double chop
 * and blocks repeats during a cooldown. It also checks that a lone chop or a spike with no lull
 * times out, that each gesture mode reacts only to its own axis, and that sensitivity sets the
 * force a chop needs. Further tests cover the pocket guard, which ignores chops while the
 * proximity sensor reads covered, and the fallback that filters gravity out of a plain
 * accelerometer. Settings are changed through the shared PreferencesManager while the detector
 * runs, so the detector reads them live rather than copying them at start.
 */
package net.sybetec.choptorch

import android.hardware.Sensor
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ShakeDetectorTest {

    /**
     * This counts how many times the detector's callback has run. Each test compares it with the
     * number of toggles it expects.
     */
    private var toggles = 0
    private lateinit var prefs: PreferencesManager
    private lateinit var detector: ShakeDetector

    @Before
    fun setUp() {
        // Phone.setUp runs before the detector is built, so the detector starts against the
        // sensors it prepares.
        Phone.setUp()
        prefs = PreferencesManager(Phone.app)
        detector = startDetector()
    }

    /**
     * The detector is started as soon as it is built, because events sent before start() would not
     * count toward a toggle.
     */
    private fun startDetector() = ShakeDetector(Phone.app, prefs) { toggles++ }.also { it.start() }

    /**
     * Advancing the Robolectric clock by 900 ms is enough to end the cooldown, as the first test
     * shows: a chop is blocked right after a toggle and accepted after this call.
     */
    private fun cooldownEnds() = ShadowSystemClock.advanceBy(Duration.ofMillis(900))

    @Test
    fun aDoubleChopTogglesOnceAndTheCooldownHoldsOffTheNext() {
        Phone.doubleChop()
        assertEquals(1, toggles)
        // liveMetrics records the most recent event as text, which the tests read to tell a
        // trigger apart from a timeout.
        assertEquals("Double Chop Triggered! 🔦", detector.liveMetrics.value.lastEvent)
        Phone.doubleChop()
        assertEquals(1, toggles)
        cooldownEnds()
        Phone.doubleChop()
        assertEquals(2, toggles)
    }

    @Test
    fun aChopWithoutItsPartnerTimesOut() {
        Phone.sense(Phone.motion, 0, 20f, 0f, 0f)
        Phone.sense(Phone.motion, 100, 1f, 0f, 0f)
        // The second spike comes 800 after the lull and is too late to pair with the first, so the
        // detector reports a timeout.
        Phone.sense(Phone.motion, 800, 20f, 0f, 0f)
        assertEquals("Chop 2 Timed Out", detector.liveMetrics.value.lastEvent)
        // A spike held with no lull is dropped after 380 ms.
        Phone.sense(Phone.motion, 100, 20f, 0f, 0f)
        Phone.sense(Phone.motion, 400, 20f, 0f, 0f)
        Phone.sense(Phone.motion, 100, 1f, 0f, 0f)
        // The spike after the lull can only begin a new chop, because the held spike before it was
        // dropped, so the count stays at zero.
        Phone.sense(Phone.motion, 100, 20f, 0f, 0f)
        assertEquals(0, toggles)
    }

    @Test
    fun eachGestureStyleListensToItsOwnAxes() {
        // In sideways mode a chop on axis 1 is ignored and one on axis 0 toggles. In chop mode,
        // below, axis 0 is ignored and axis 2 toggles.
        prefs.setGestureMode("sideways")
        Phone.doubleChop(axis = 1)
        assertEquals(0, toggles)
        Phone.doubleChop(axis = 0)
        assertEquals(1, toggles)

        // This ends the cooldown so that the earlier toggle cannot hide the result of the
        // chop-mode check.
        cooldownEnds()
        prefs.setGestureMode("chop")
        Phone.doubleChop(axis = 0)
        assertEquals(1, toggles)
        Phone.doubleChop(axis = 2)
        assertEquals(2, toggles)
    }

    @Test
    fun sensitivitySetsTheForceAChopNeeds() {
        // A force of 14 fails at the default sensitivity of 16.5 and passes once the sensitivity
        // is lowered to 12.5.
        Phone.doubleChop(force = 14f)
        assertEquals(0, toggles)
        prefs.setSensitivity(12.5f)
        Phone.doubleChop(force = 14f)
        assertEquals(1, toggles)
    }

    @Test
    fun pocketGuardIgnoresChopsWhileTheProximitySensorIsCovered() {
        prefs.setPocketModeEnabled(true)
        // A proximity reading of 0 marks the sensor as covered.
        Phone.sense(Phone.proximity, 0, 0f)
        assertEquals(true, detector.liveMetrics.value.isCovered)
        Phone.doubleChop()
        assertEquals(0, toggles)

        // With the guard off, chops count even though the sensor still reads covered.
        prefs.setPocketModeEnabled(false)
        Phone.doubleChop()
        assertEquals(1, toggles)

        cooldownEnds()
        prefs.setPocketModeEnabled(true)
        // A reading of 5 uncovers the sensor, so the guard lets chops through again.
        Phone.sense(Phone.proximity, 0, 5f)
        Phone.doubleChop()
        assertEquals(2, toggles)
    }

    @Test
    fun withoutALinearSensorGravityIsFilteredOutOfTheAccelerometer() {
        // The running detector is stopped before the sensors change. Phone.motion is then removed,
        // which leaves only a plain accelerometer for the new detector.
        detector.stop()
        shadowOf(Phone.sensorManager).removeSensor(Phone.motion)
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(Phone.sensorManager).addSensor(accelerometer)
        detector = startDetector()

        // A phone held still and tilted reads only gravity: no chop starts.
        repeat(3) { Phone.sense(accelerometer, 20, 0f, 12f, 14f) }
        assertEquals(0f, detector.liveMetrics.value.acceleration)
        // A spike of 25 on x on top of the same gravity vector is a real movement, and with the
        // later spike it completes one double chop.
        Phone.sense(accelerometer, 20, 25f, 12f, 14f)
        Phone.sense(accelerometer, 100, 0f, 12f, 14f)
        Phone.sense(accelerometer, 100, 25f, 12f, 14f)
        assertEquals(1, toggles)
    }
}
