/*
 * Hosts the Compose UI and feeds it live sensor metrics from one shake-detection source at a time:
 * the bound ChopTorchService when the stored preference enables it, or an in-activity
 * ShakeDetector otherwise. onCreate builds the managers, starts the service if enabled and sets
 * the content. onStart then either binds or starts the local detector, and onStop releases both
 * along with the metrics collector. When the service connects, its detector's metrics replace the
 * local ones. Toggling the service in the UI saves the choice, updates the Compose state and
 * switches between the two sources.
 */
package net.sybetec.choptorch

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import net.sybetec.choptorch.ui.MainScreen
import net.sybetec.choptorch.ui.theme.ChopTorchTheme

class MainActivity : ComponentActivity() {

    private lateinit var preferencesManager: PreferencesManager
    private lateinit var torchManager: TorchManager
    private lateinit var billingManager: BillingManager
    
    // Local detector used while the service is turned "OFF" but the app is open
    private var localDetector: ShakeDetector? = null
    
    // Binding to Background Service
    private var chopService: ChopTorchService? = null
    private var isBound = false
    
    /**
     * Starts with a default SensorMetrics, so the screen has a value to draw before any detector
     * emits.
     */
    private val liveMetricsState = MutableStateFlow(ShakeDetector.SensorMetrics())
    // The one collector feeding liveMetricsState, replaced with its source and cancelled in onStop
    private var metricsJob: Job? = null

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName?, service: IBinder?) {
            // The LocalBinder hands over the service object itself, so its shakeDetector flow can
            // be read directly in this process.
            val binder = service as ChopTorchService.LocalBinder
            chopService = binder.getService()
            isBound = true
            
            // Disable local detector and listen to service metrics
            localDetector?.stop()
            localDetector = null
            
            // Each connection replaces the previous collector, so only the current source writes
            // to liveMetricsState.
            metricsJob?.cancel()
            metricsJob = lifecycleScope.launch {
                // If chopService or its shakeDetector is null, the safe-call chain skips
                // collection and the job ends without writing anything.
                chopService?.shakeDetector?.liveMetrics?.collectLatest { metrics ->
                    liveMetricsState.value = metrics
                }
            }
        }

        override fun onServiceDisconnected(className: ComponentName?) {
            // After this, onPreferenceChanged calls do nothing until a new connection arrives.
            // Clearing isBound lets the next bindToService bind again.
            chopService = null
            isBound = false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        preferencesManager = PreferencesManager(this)
        torchManager = TorchManager.getInstance(this)
        billingManager = BillingManager(this, preferencesManager, lifecycleScope)

        // Read before setContent so the first composition shows the stored choice rather than the
        // true that the field starts with.
        isServiceEnabledState = preferencesManager.isServiceEnabled()

        // This only starts the service. Binding waits for onStart, which runs after onCreate and
        // again each time the activity returns to view.
        startServiceIfEnabled()

        setContent {
            ChopTorchTheme {
                val torchOn by torchManager.isTorchOn.collectAsState()
                val liveMetrics by liveMetricsState.collectAsState()
                // Each collectAsState recomposes MainScreen when its flow emits, so torch, metrics
                // and unlock changes show without manual refresh.
                val lifetimeUnlocked by billingManager.isLifetimeUnlocked().collectAsState()

                MainScreen(
                    isTorchOn = torchOn,
                    onToggleTorch = {
                        torchManager.toggleTorch(preferencesManager)
                    },
                    isServiceEnabled = isServiceEnabledState,
                    onToggleService = { enabled ->
                        preferencesManager.setServiceEnabled(enabled)
                        isServiceEnabledState = enabled
                        
                        if (enabled) {
                            // The service is started before the bind request. bindToService does
                            // nothing while isBound is already true.
                            ChopTorchService.startService(this)
                            bindToService()
                        } else {
                            if (isBound) {
                                // The binding is released before the stop request, and only if one
                                // is held, because unbinding an unbound connection throws.
                                unbindService(connection)
                                isBound = false
                            }
                            ChopTorchService.stopService(this)
                            // Fall back to the in-app detector while the service is off
                            startLocalDetector()
                        }
                    },
                    preferencesManager = preferencesManager,
                    onPreferenceChanged = {
                        chopService?.restartSensorMonitoring()
                    },
                    liveMetrics = liveMetrics,
                    isProUnlocked = lifetimeUnlocked,
                    onUpgradePro = {
                        val launched = billingManager.launchPurchaseFlow(this@MainActivity, "choptorch_lifetime_299")
                        if (!launched) {
                            // Purchase flow could not be launched: the unlock is only granted by a completed purchase
                            Toast.makeText(
                                this@MainActivity,
                                "Purchase is not available right now",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    },
                    onCoffeeTip = {
                        val launched = billingManager.launchPurchaseFlow(this@MainActivity, "choptorch_coffee_tip")
                        if (!launched) {
                            // When the tip flow cannot be launched, a thank-you message is shown.
                            Toast.makeText(this@MainActivity, "Thank you for supporting ChopTorch!", Toast.LENGTH_SHORT).show()
                        }
                    }
                )
            }
        }
    }

    /**
     * This is a property initializer, so it runs at construction, before onCreate. Because it is
     * Compose state, the write in onToggleService recomposes the screen.
     */
    private var isServiceEnabledState by mutableStateOf(true)

    private fun startServiceIfEnabled() {
        if (preferencesManager.isServiceEnabled()) {
            ChopTorchService.startService(this)
        }
    }

    private fun bindToService() {
        if (!isBound) {
            val intent = Intent(this, ChopTorchService::class.java)
            // Bound from the request on, so an unbind before the connection arrives still releases it
            isBound = bindService(intent, connection, Context.BIND_AUTO_CREATE)
        }
    }

    /**
     * Any earlier detector is stopped first, so at most one local detector is listening. Each
     * shake it reports toggles the torch through the same path as the on-screen button.
     */
    private fun startLocalDetector() {
        localDetector?.stop()
        val detector = ShakeDetector(this, preferencesManager) {
            torchManager.toggleTorch(preferencesManager)
        }
        detector.start()
        
        // Like the service collector, this one replaces the previous collector.
        metricsJob?.cancel()
        metricsJob = lifecycleScope.launch {
            detector.liveMetrics.collectLatest { metrics ->
                liveMetricsState.value = metrics
            }
        }
        localDetector = detector
    }

    /**
     * The preference is read again on every start, so a change made while stopped takes effect
     * here.
     */
    override fun onStart() {
        super.onStart()
        if (preferencesManager.isServiceEnabled()) {
            bindToService()
        } else {
            startLocalDetector()
        }
    }

    /**
     * Everything that feeds the screen is released while the activity is not visible, and onStart
     * rebuilds it.
     */
    override fun onStop() {
        super.onStop()
        if (isBound) {
            unbindService(connection)
            isBound = false
        }
        localDetector?.stop()
        localDetector = null
        // The job reference is kept. The next bind or local start cancels it again before
        // replacing it, which has no effect on a job that is already cancelled.
        metricsJob?.cancel()
    }
}
