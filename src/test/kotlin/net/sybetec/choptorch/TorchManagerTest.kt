/*
 * Checks TorchManager against Robolectric's camera and vibrator shadows. With active access,
 * auto-off turns the torch off after the chosen minutes, and without access it does not. The torch
 * uses a camera with a flash whichever way that camera faces, and each haptic style plays its own
 * feedback on toggle. Both prefs and the TorchManager are fetched again before every test, after
 * Phone.setUp has prepared the device.
 */
package net.sybetec.choptorch

import android.hardware.camera2.CameraCharacteristics
import android.os.Vibrator
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVibrator

@RunWith(RobolectricTestRunner::class)
class TorchManagerTest {

    private lateinit var prefs: PreferencesManager
    private lateinit var torch: TorchManager
    /**
     * This is a getter, so each read fetches the vibrator shadow again instead of holding one from
     * an earlier test.
     */
    private val vibrator get() = shadowOf(Phone.app.getSystemService(Vibrator::class.java))

    @Before
    fun setUp() {
        Phone.setUp()
        prefs = PreferencesManager(Phone.app)
        torch = TorchManager.getInstance(Phone.app)
    }

    @Test
    fun autoOffTurnsTheTorchOffAfterTheChosenMinutesOnlyWithActiveAccess() {
        prefs.setAutoOffMinutes(1)
        torch.setTorch(true, prefs)
        // At 59 s the one-minute timer has not run out. After a further 2 s, at 61 s, the light
        // and isTorchOn are both off.
        Phone.idle(59_000)
        assertTrue(Phone.torchLit)
        Phone.idle(2_000)
        assertFalse(Phone.torchLit)
        assertFalse(torch.isTorchOn.value)

        // Once the trial has expired, the torch is still lit after two minutes, so auto-off needs
        // active access.
        prefs.expireTrialForTesting()
        torch.setTorch(true, prefs)
        Phone.idle(120_000)
        assertTrue(Phone.torchLit)
    }

    @Test
    fun theTorchUsesAFlashWhicheverWayItsCameraFaces() {
        // The back camera has no flash and the front one does. The assertion expects torch mode to
        // be on for camera id "1".
        Phone.cameras(CameraCharacteristics.LENS_FACING_BACK to false, CameraCharacteristics.LENS_FACING_FRONT to true)
        TorchManager.getInstance(Phone.app).setTorch(true, prefs)
        assertTrue(shadowOf(Phone.cameraManager).getTorchMode("1"))

        Phone.cameras(CameraCharacteristics.LENS_FACING_BACK to false)
        // With only a back camera that has no flash, hasFlashUnit reads false.
        assertFalse(TorchManager.getInstance(Phone.app).hasFlashUnit.value)
    }

    @Test
    fun eachHapticStylePlaysItsRhythm() {
        fun toggle(style: String) {
            // The vibrator shadow is reset first, so each check sees only the vibration from this
            // one toggle.
            ShadowVibrator.reset()
            prefs.setVibrationStyle(style)
            torch.toggleTorch(prefs)
        }
        // Two toggles in a row with the same style give different feedback. For example, motorola
        // plays a 40/60/40 pattern on one toggle and a single 55 ms buzz on the next.
        toggle("motorola")
        assertArrayEquals(longArrayOf(0, 40, 60, 40), vibrator.pattern)
        toggle("motorola")
        assertEquals(55, vibrator.milliseconds)
        toggle("crisp")
        assertEquals(25, vibrator.milliseconds)
        toggle("crisp")
        assertEquals(18, vibrator.milliseconds)
        toggle("pulse")
        assertArrayEquals(longArrayOf(0, 30, 40, 30, 40, 30), vibrator.pattern)
        toggle("pulse")
        assertEquals(45, vibrator.milliseconds)
        toggle("subtle")
        assertEquals(15, vibrator.milliseconds)

        // With vibration turned off, a toggle leaves no pattern and no duration behind.
        prefs.setVibrationEnabled(false)
        toggle("pulse")
        assertNull(vibrator.pattern)
        assertEquals(0, vibrator.milliseconds)
    }
}
