/*
 * Runs the double chop detector inside a foreground service, so it keeps listening after the
 * activity is gone. onCreate posts the ongoing notification first, then builds the detector, whose
 * callback toggles the torch only while access is active. The notification's two actions send
 * intents back to onStartCommand: one toggles the torch directly, and one records the service as
 * disabled before stopping it. The activity reaches this same instance through LocalBinder, to
 * read shakeDetector and to call restartSensorMonitoring after settings change.
 */
package net.sybetec.choptorch

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.os.Binder
import android.os.IBinder

/**
 * Foreground service that keeps the double chop detector running while the app is closed. The
 * activity binds to it for the detector's live metrics.
 */
class ChopTorchService : Service() {

    companion object {
        private const val CHANNEL_ID = "choptorch_detection"
        private const val NOTIFICATION_ID = 1
        const val ACTION_TOGGLE_TORCH = "net.sybetec.choptorch.action.TOGGLE_TORCH"
        const val ACTION_STOP_SERVICE = "net.sybetec.choptorch.action.STOP_SERVICE"

        /**
         * startForegroundService obliges the service to call startForeground soon after it starts,
         * which onCreate does before building the detector.
         */
        fun startService(context: Context) {
            context.startForegroundService(Intent(context, ChopTorchService::class.java))
        }

        fun stopService(context: Context) {
            context.stopService(Intent(context, ChopTorchService::class.java))
        }
    }

    /**
     * Hands out the service object itself, which only a client in the same process can use.
     */
    inner class LocalBinder : Binder() {
        fun getService(): ChopTorchService = this@ChopTorchService
    }

    private val binder = LocalBinder()
    private lateinit var preferencesManager: PreferencesManager
    private lateinit var torchManager: TorchManager

    /**
     * Null only until onCreate; the private setter leaves clients able to read it but not replace
     * it.
     */
    var shakeDetector: ShakeDetector? = null
        private set

    override fun onCreate() {
        super.onCreate()
        preferencesManager = PreferencesManager(this)
        torchManager = TorchManager.getInstance(this)
        createNotificationChannel()
        // Comes before the detector, so the service is in the foreground as soon as it is created.
        startForeground(NOTIFICATION_ID, buildNotification())

        // The gesture works only with active access: an expired trial stops it.
        shakeDetector = ShakeDetector(this, preferencesManager) {
            // Read at each gesture, not once at start, so a trial that expires while the service
            // runs stops the toggling.
            if (preferencesManager.hasActiveAccess) {
                torchManager.toggleTorch(preferencesManager)
            }
        }.also { it.start() }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // intent is null when the system restarts the sticky service; then neither branch matches
        // and only the running detector remains.
        when (intent?.action) {
            ACTION_TOGGLE_TORCH -> torchManager.toggleTorch(preferencesManager)
            ACTION_STOP_SERVICE -> {
                // Cleared first, so BootReceiver, which requires this flag, does not start
                // detection again after a reboot.
                preferencesManager.setServiceEnabled(false)
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
        // Sticky: if the process is killed, the system recreates the service and calls
        // onStartCommand again with a null intent.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder = binder

    /** Stops and starts the detector, so that changed settings apply. */
    fun restartSensorMonitoring() {
        // Stop comes before start; with no detector, both calls do nothing.
        shakeDetector?.stop()
        shakeDetector?.start()
    }

    override fun onDestroy() {
        // Stopping the detector here removes its sensor listener, which the service test checks
        // after destroy.
        shakeDetector?.stop()
        super.onDestroy()
    }

    private fun createNotificationChannel() {
        // IMPORTANCE_MIN keeps the notification silent and out of the status bar.
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.notification_channel_name),
            NotificationManager.IMPORTANCE_MIN
        )
        channel.description = getString(R.string.notification_channel_desc)
        // Creating a channel whose id already exists does not change its importance, so a repeated
        // onCreate only refreshes the name and description.
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    private fun buildNotification(): Notification =
        Notification.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.notification_title))
            .setContentText(getString(R.string.notification_text))
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true)
            .addAction(action(ACTION_TOGGLE_TORCH, R.string.action_toggle_torch, 1))
            .addAction(action(ACTION_STOP_SERVICE, R.string.action_stop_service, 2))
            .build()

    /**
     * Each action is a PendingIntent for this same service carrying its action string, so a tap
     * ends up in onStartCommand. The distinct request codes and actions keep the two apart, and
     * FLAG_IMMUTABLE is used because nothing fills in the intent later.
     */
    private fun action(action: String, titleRes: Int, requestCode: Int): Notification.Action {
        val intent = Intent(this, ChopTorchService::class.java).setAction(action)
        val pendingIntent = PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE)
        return Notification.Action.Builder(
            Icon.createWithResource(this, R.mipmap.ic_launcher),
            getString(titleRes),
            pendingIntent
        ).build()
    }
}
