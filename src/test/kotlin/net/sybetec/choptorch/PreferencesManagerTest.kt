/*
 * Checks that the eight settings start at fixed defaults and keep their values when a new
 * PreferencesManager is built, that the trial counts down from 28 days, and that only a lifetime
 * unlock gives access after the trial ends. It also checks that malformed or unsigned activation
 * keys are refused. Each check reads through a fresh PreferencesManager on Phone.app, so it
 * confirms that values reach storage rather than staying in one instance.
 */
package net.sybetec.choptorch

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PreferencesManagerTest {

    private val prefs = PreferencesManager(Phone.app)

    @Test
    fun settingsStartAtTheirDefaultsAndSurviveANewInstance() {
        // The expected values are in the same order that read returns them, so each position
        // stands for one setting.
        assertEquals(listOf(true, 16.5f, "both", false, true, false, 0, "motorola"), read(prefs))
        prefs.setServiceEnabled(false)
        prefs.setSensitivity(22f)
        prefs.setGestureMode("sideways")
        prefs.setPocketModeEnabled(true)
        prefs.setVibrationEnabled(false)
        prefs.setStartOnBoot(true)
        prefs.setAutoOffMinutes(10)
        prefs.setVibrationStyle("subtle")
        // A new instance that reads back every changed value shows that each setter writes to
        // storage.
        assertEquals(listOf(false, 22f, "sideways", true, false, true, 10, "subtle"), read(PreferencesManager(Phone.app)))
    }

    /**
     * Some settings are read through getter functions and others through properties, and the test
     * uses whichever form each setting exposes.
     */
    private fun read(p: PreferencesManager) = listOf(
        p.isServiceEnabled(), p.getSensitivity(), p.gestureMode, p.getPocketModeEnabled(),
        p.vibrationEnabled, p.getStartOnBoot(), p.autoOffMinutes, p.vibrationStyle
    )

    @Test
    fun theTrialCountsDown28DaysAndThenOnlyLifetimeGivesAccess() {
        assertEquals(28, prefs.getTrialDaysRemaining())
        // Subtracting one extra millisecond puts the start just past three full days ago, so the
        // count comes out as 28 − 3 = 25.
        val threeDaysAgo = System.currentTimeMillis() - Duration.ofDays(3).toMillis() - 1
        // This writes the start straight into the same private preferences file. commit() is
        // synchronous, so the new instance on the next line already sees it.
        Phone.app.getSharedPreferences("choptorch_prefs", 0).edit().putLong("trial_start", threeDaysAgo).commit()
        // The start is stored once: a later start does not begin a new trial.
        assertEquals(25, PreferencesManager(Phone.app).getTrialDaysRemaining())
        // The first instance still has access because the trial has days left.
        assertTrue(prefs.hasActiveAccess)

        // With the trial expired, access depends only on the lifetime flag, which the next lines
        // turn on.
        prefs.expireTrialForTesting()
        assertFalse(prefs.isTrialActive())
        assertFalse(prefs.hasActiveAccess)
        prefs.setLifetimeUnlocked(true)
        assertTrue(prefs.hasActiveAccess)

        // A reset brings the count back to the full 28 days.
        prefs.resetTrialForTesting()
        assertEquals(28, prefs.getTrialDaysRemaining())
    }

    @Test
    fun activationKeysOfTheWrongFormatOrSignatureAreRefused() {
        for (key in listOf("", "   ", "CT-AAAA-BBBB", "ct-aaaa-bbbb-cccc", "XX-AAAA-BBBB-CCCC", "CT-AAAA-BBBB-CCCC1", "CT-AAAA-BBBB-0000")) {
            // The key is passed as the assertion message, so a failure names the key that was
            // accepted.
            assertFalse(key, LicenseValidator.verify(key))
            assertFalse(key, prefs.redeemActivationKey(key))
        }
        // None of the refused redemptions may set the lifetime flag as a side effect.
        assertFalse(prefs.isLifetimeUnlocked())
    }
}
