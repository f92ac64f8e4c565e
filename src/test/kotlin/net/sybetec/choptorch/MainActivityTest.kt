/*
 * Robolectric tests that launch MainActivity against a bound ChopTorchService and drive the
 * Compose screen through its semantics nodes, using Phone's click, switch and text helpers. Most
 * tests also check an effect outside the UI: the torch mode, stored preferences, started or bound
 * services, sensor listeners, toasts, vibration or launched system screens. setUp creates the
 * service first and registers its binder, so the activity's bindService call receives that
 * instance.
 */
package net.sybetec.choptorch

import android.content.pm.ApplicationInfo
import android.os.Vibrator
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private lateinit var service: ChopTorchService
    /**
     * A getter, so each use builds a fresh PreferencesManager; all of them read the one shared
     * preference file and see what the activity wrote.
     */
    private val prefs get() = PreferencesManager(Phone.app)

    @Before
    fun setUp() {
        Phone.setUp()
        service = Phone.bindableService()
    }

    /**
     * setup runs the activity through resume; idling then lets pending main-looper work and
     * recomposition finish before the screen is read.
     */
    private fun launch(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().get().also { Phone.idle() }

    /**
     * Matches substrings of the whole flattened screen text, and prints that text when one is
     * missing.
     */
    private fun assertShows(activity: MainActivity, vararg texts: String) {
        val screen = Phone.screen(activity)
        texts.forEach { assertTrue("\"$it\" missing from:\n$screen", it in screen) }
    }

    /** Phone sensors report all the time; a new reading makes the screen compose again. */
    private fun recompose(force: Float) {
        // Moves the clock on by 10 ms and sends an x-axis reading of the given force.
        Phone.sense(Phone.motion, 10, force, 0f, 0f)
        Phone.idle()
    }

    @Test
    fun startShowsEveryPartOfTheMainScreen() {
        // A fresh install shows day 1 of the 28-day trial, with the torch off.
        assertShows(
            launch(), "ChopTorch", "28-DAY FREE TRIAL • 28 DAYS REMAINING", "OFF", "Double Chop Detection",
            "Live Motion Calibrator", "Gesture Settings", "ChopTorch Pro", "Day 1 of 28", "Background Reliability"
        )
    }

    @Test
    fun tappingTheTorchCircleSwitchesTheTorchWithAHapticClick() {
        val activity = launch()
        Phone.click(activity, "OFF")
        assertTrue(Phone.torchLit)
        assertShows(activity, "LIT", "Flashlight is ON")
        // The tap vibrates with exactly this timing pattern, in milliseconds.
        assertArrayEquals(longArrayOf(0, 40, 60, 40), shadowOf(Phone.app.getSystemService(Vibrator::class.java)).pattern)
        Phone.click(activity, "LIT")
        assertFalse(Phone.torchLit)
    }

    @Test
    fun detectionSwitchStartsBindsAndStopsTheService() {
        val activity = launch()
        val host = shadowOf(Phone.app)
        // nextStartedService consumes the recorded start, so the later check after re-enabling
        // sees only the new one.
        assertEquals(ChopTorchService::class.java.name, host.nextStartedService.component!!.className)
        assertEquals(1, host.boundServiceConnections.size)
        // The calibrator shows the service detector's force and last event.
        Phone.sense(Phone.motion, 0, 18f, 0f, 0f)
        Phone.idle()
        assertShows(activity, "Force: 18.0 m/s²", "Chop 1 Started")

        // Index 0 is the detection switch; invoking its click action does what a tap would.
        Phone.switches(activity)[0].config[SemanticsActions.OnClick].action!!.invoke()
        Phone.idle()
        assertFalse(prefs.isServiceEnabled())
        // Disabling unbinds as well as stopping, leaving no bound connection.
        assertEquals(1, host.unboundServiceConnections.size)
        assertEquals(0, host.boundServiceConnections.size)
        assertEquals(ChopTorchService::class.java.name, host.nextStoppedService.component!!.className)
        assertShows(activity, "Service is paused")
        // While the service is off, the in-app detector listens.
        assertTrue(shadowOf(Phone.sensorManager).listeners.any { it is ShakeDetector && it !== service.shakeDetector })

        Phone.switches(activity)[0].config[SemanticsActions.OnClick].action!!.invoke()
        Phone.idle()
        assertTrue(prefs.isServiceEnabled())
        assertEquals(ChopTorchService::class.java.name, host.nextStartedService.component!!.className)
        assertEquals(1, host.boundServiceConnections.size)
    }

    @Test
    fun settingsAreSavedAndRestartTheServiceMonitoring() {
        val activity = launch()
        // Unregistered by hand, so the later check can only pass if the settings change registers
        // the detector again through restartSensorMonitoring.
        Phone.sensorManager.unregisterListener(service.shakeDetector)
        Phone.click(activity, "Chop")
        assertEquals("chop", prefs.gestureMode)
        assertTrue(shadowOf(Phone.sensorManager).hasListener(service.shakeDetector))

        // The sensitivity slider is the only node with SetProgress; 20 is stored as given and
        // shown as the target.
        Phone.nodes(activity).first { SemanticsActions.SetProgress in it.config }
            .config[SemanticsActions.SetProgress].action!!.invoke(20f)
        Phone.idle()
        assertEquals(20f, prefs.getSensitivity())
        assertShows(activity, "Target: 20.0 m/s²")

        // The remaining switches are pocket guard, haptic click and start on boot. One tap each
        // flips their defaults of false, true, false to true, false, true.
        Phone.switches(activity).drop(1).forEach { it.config[SemanticsActions.OnClick].action!!.invoke() }
        Phone.idle()
        assertTrue(prefs.getPocketModeEnabled())
        assertFalse(prefs.vibrationEnabled)
        assertTrue(prefs.getStartOnBoot())

        Phone.click(activity, "5m")
        Phone.click(activity, "Pulse")
        assertEquals(5, prefs.autoOffMinutes)
        assertEquals("pulse", prefs.vibrationStyle)
    }

    @Test
    fun purchasesAnswerUnpaidWithoutGooglePlay() {
        val activity = launch()
        Phone.click(activity, "Unlock Lifetime (£2.99)")
        assertEquals("Purchase is not available right now", ShadowToast.getTextOfLatestToast())
        assertFalse(prefs.isLifetimeUnlocked())
        Phone.click(activity, "Tip (£0.99)")
        assertEquals("Thank you for supporting ChopTorch!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun onlyACompletedLifetimePurchaseUnlocksAtOnce() {
        val activity = launch()
        // Read by reflection because the activity keeps the manager private; the test then calls
        // onPurchasesUpdated itself, in place of the store.
        val billing = MainActivity::class.java.getDeclaredField("billingManager")
            .apply { isAccessible = true }.get(activity) as BillingManager
        val ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
        // Builds a Purchase from order JSON; state defaults to 0, and the products differ only by
        // id and token.
        fun purchase(product: String, state: Int = 0) = Purchase(
            """{"orderId":"GPA.1","packageName":"net.sybetec.choptorch","productIds":["$product"],""" +
                """"purchaseTime":1,"purchaseState":$state,"purchaseToken":"token-$product"}""", "signature"
        )

        // The tip is handled but unlocks nothing. The lifetime purchase with purchaseState 4 is
        // not PURCHASED, so the flag stays false.
        billing.onPurchasesUpdated(ok, listOf(purchase("choptorch_coffee_tip"), purchase("choptorch_lifetime_299", state = 4)))
        Phone.idle()
        assertFalse(prefs.isLifetimeUnlocked())

        // A PURCHASED lifetime purchase sets the flag. The preference listener pushes it into the
        // StateFlow, so the open screen changes without a relaunch.
        billing.onPurchasesUpdated(ok, listOf(purchase("choptorch_lifetime_299")))
        Phone.idle()
        assertTrue(prefs.isLifetimeUnlocked())
        assertShows(activity, "★ LIFETIME ACCESS UNLOCKED", "★ LIFETIME ACTIVE", "Send a Coffee Tip to Developer (£0.99)")
    }

    @Test
    fun activationKeyDialogRefusesEmptyAndWrongKeys() {
        val activity = launch()
        Phone.click(activity, "I have a Lifetime Unlock Key")
        assertShows(activity, "Offline Key Activation")
        // An empty field fails the key pattern.
        Phone.click(activity, "Activate")
        assertShows(activity, "Invalid activation key")

        // This key matches the pattern, so it reaches the signature check, where the test expects
        // it to fail. Entering text first clears the earlier error.
        Phone.nodes(activity).first { SemanticsActions.SetText in it.config }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("CT-AAAA-BBBB-0000"))
        Phone.idle()
        assertFalse("Invalid activation key" in Phone.screen(activity))
        Phone.click(activity, "Activate")
        // The dialog keeps the rejected key in its field.
        assertShows(activity, "Invalid activation key", "CT-AAAA-BBBB-0000")
        assertFalse(prefs.isLifetimeUnlocked())
    }

    @Test
    fun expiredTrialShowsCompletedAndHidesTheProOptions() {
        // Expired before launch, so the first composition already shows the completed state and
        // hides the Pro-only settings.
        prefs.expireTrialForTesting()
        val activity = launch()
        assertShows(activity, "TRIAL COMPLETED • UNLOCK FOR £2.99", "TRIAL EXPIRED", "Resume Access (£2.99)")
        assertFalse("Auto-Off Sleep Timer" in Phone.screen(activity))
        assertFalse("Haptic Vibration Rhythm" in Phone.screen(activity))
    }

    @Test
    fun reliabilityButtonsOpenTheSystemScreens() {
        val activity = launch()
        Phone.click(activity, "Disable Battery Optimization")
        val battery = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.action)
        assertEquals("package:net.sybetec.choptorch", battery.dataString)
        Phone.click(activity, "Open notification settings")
        val notifications = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notifications.action)
        assertEquals("net.sybetec.choptorch", notifications.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }

    @Test
    fun trialTestButtonsOnlyInDebuggableBuilds() {
        assertFalse("[Test] Expire Trial" in Phone.screen(launch()))

        // Setting the debuggable flag on the application makes the next launch show the trial test
        // buttons.
        Phone.app.applicationInfo.flags = Phone.app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        val activity = launch()
        Phone.click(activity, "[Test] Expire Trial")
        // The button changes only the stored trial start, so a new sensor reading is sent to make
        // the screen compose again and show it.
        recompose(0.5f)
        assertShows(activity, "TRIAL COMPLETED")
        Phone.click(activity, "[Test] Reset Start")
        recompose(0.6f)
        assertShows(activity, "28 DAYS REMAINING")
    }
}
