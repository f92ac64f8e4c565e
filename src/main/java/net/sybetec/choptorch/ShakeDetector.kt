/*
 * Detects a two-stroke motion gesture from the device's motion sensor and calls the supplied
 * callback when both strokes complete. Each motion reading comes from linear acceleration if the
 * device has it, or otherwise from the accelerometer with gravity removed by a low-pass filter.
 * The reading is reduced to a magnitude and a dominant signed axis according to the gesture mode
 * from PreferencesManager, then passed through a four-state machine: idle, first stroke, waiting
 * for the second stroke, and cooldown. Proximity readings set a covered flag; when pocket mode is
 * on, that flag suppresses detection and discards any partial gesture. start() registers the
 * listeners and stop() removes them, and both reset the gesture state; every reading also
 * refreshes liveMetrics.
 */
package net.sybetec.choptorch

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ShakeDetector(
    private val context: Context,
    private val preferencesManager: PreferencesManager,
    private val onDoubleShakeListener: () -> Unit
) : SensorEventListener {

    companion object {
        private const val TAG = "ShakeDetector"
        /**
         * Window after a trigger in which motion readings are ignored; a trigger at 10000 ms
         * elapsed blocks readings until 10800.
         */
        private const val COOLDOWN_DURATION_MS = 800L
    }

    /**
     * Null when the service is unavailable; every later use goes through ?. so the detector then
     * stays silent.
     */
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    
    private val linearAcceleration: Sensor? = sensorManager?.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION)
    private val accelerometer: Sensor? = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    private val proximitySensor: Sensor? = sensorManager?.getDefaultSensor(Sensor.TYPE_PROXIMITY)

    // Sensor state
    private val gravity = FloatArray(3) { 0f }
    /**
     * False until the first accelerometer reading seeds gravity; resetState clears it so the
     * filter restarts from a fresh sample instead of stale values.
     */
    private var hasGravityEstimate = false
    private var isPhoneCovered = false
    /**
     * Decided once in init; start() registers only the one motion sensor this flag selects.
     */
    private var useLinearSensor = false

    // State machine
    private enum class State {
        IDLE,
        CHOP_1_IN_PROGRESS,
        AWAITING_CHOP_2,
        COOLDOWN
    }

    private var currentState = State.IDLE
    /**
     * Elapsed-realtime millisecond at which COOLDOWN may end; read only while currentState is
     * COOLDOWN.
     */
    private var cooldownUntil = 0L

    // Counters
    private var chop1StartTime = 0L
    /**
     * Time the first stroke fell below the lull threshold; AWAITING_CHOP_2 measures lull duration
     * from here.
     */
    private var chop1LullStartTime = 0L
    private var chop1PrimarySign = 0f
    private var chop1MaxAccel = 0f

    // Live debug metrics exposed as a StateFlow
    data class SensorMetrics(
        val acceleration: Float = 0f,
        val x: Float = 0f,
        val y: Float = 0f,
        val z: Float = 0f,
        val isCovered: Boolean = false,
        val lastEvent: String = ""
    )

    private val _liveMetrics = MutableStateFlow(SensorMetrics())
    val liveMetrics: StateFlow<SensorMetrics> = _liveMetrics.asStateFlow()

    init {
        // Prefer the linear acceleration sensor when available
        useLinearSensor = linearAcceleration != null
        Log.i(TAG, "Initialized ShakeDetector. Using linear acceleration sensor: $useLinearSensor")
    }

    fun start() {
        // Clears any partial gesture and gravity estimate so a restart never resumes stale state.
        resetState()
        sensorManager?.let { manager ->
            val activeAccelerometer = if (useLinearSensor) linearAcceleration else accelerometer
            if (activeAccelerometer != null) {
                // The motion sensor uses the faster game rate because the gesture windows below
                // are as short as 50 ms; the proximity sensor only toggles a flag.
                manager.registerListener(this, activeAccelerometer, SensorManager.SENSOR_DELAY_GAME)
            }
            if (proximitySensor != null) {
                manager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL)
            }
        }
    }

    fun stop() {
        // unregisterListener(this) drops both the motion and proximity registrations at once.
        sensorManager?.unregisterListener(this)
        resetState()
    }

    private fun resetState() {
        currentState = State.IDLE
        chop1StartTime = 0L
        chop1LullStartTime = 0L
        chop1PrimarySign = 0f
        chop1MaxAccel = 0f
        hasGravityEstimate = false
        for (i in gravity.indices) gravity[i] = 0f
    }

    override fun onSensorChanged(event: SensorEvent) {
        // Timings use the monotonic clock at callback time, in milliseconds, rather than the
        // event's own timestamp.
        val now = SystemClock.elapsedRealtime()

        if (event.sensor.type == Sensor.TYPE_PROXIMITY) {
            handleProximityEvent(event)
            return
        }

        // Any other sensor type is dropped here.
        if (event.sensor.type != Sensor.TYPE_ACCELEROMETER && event.sensor.type != Sensor.TYPE_LINEAR_ACCELERATION) {
            return
        }

        handleMotionEvent(event, now)
    }

    private fun handleProximityEvent(event: SensorEvent) {
        val distance = event.values[0]
        val maxRange = event.sensor.maximumRange
        // Proximity is covered if distance is less than max range and less than 5 cm
        isPhoneCovered = distance < Math.min(maxRange, 5.0f)

        _liveMetrics.value = _liveMetrics.value.copy(
            isCovered = isPhoneCovered,
            lastEvent = if (isPhoneCovered) "Proximity Covered" else "Proximity Clear"
        )
    }

    private fun handleMotionEvent(event: SensorEvent, now: Long) {
        var accelX = 0f
        var accelY = 0f
        var accelZ = 0f

        if (event.sensor.type == Sensor.TYPE_LINEAR_ACCELERATION) {
            accelX = event.values[0]
            accelY = event.values[1]
            accelZ = event.values[2]
        } else {
            // Apply low-pass filter to isolate gravity if falling back to accelerometer
            val alpha = 0.82f // Weight factor for low-pass filtering
            // Seeding from the first sample avoids starting at zero, which would report all of
            // gravity as motion for many readings.
            if (!hasGravityEstimate) {
                gravity[0] = event.values[0]
                gravity[1] = event.values[1]
                gravity[2] = event.values[2]
                hasGravityEstimate = true
            } else {
                // Exponential moving average keeping 82% of the old estimate: gravity 9.8 with a
                // reading of 12.0 becomes 0.82*9.8 + 0.18*12.0 = 10.196.
                gravity[0] = alpha * gravity[0] + (1 - alpha) * event.values[0]
                gravity[1] = alpha * gravity[1] + (1 - alpha) * event.values[1]
                gravity[2] = alpha * gravity[2] + (1 - alpha) * event.values[2]
            }

            // Subtracting the slow estimate leaves only fast movement; on the seeding sample this
            // is zero on every axis.
            accelX = event.values[0] - gravity[0]
            accelY = event.values[1] - gravity[1]
            accelZ = event.values[2] - gravity[2]
        }

        // Any value other than "sideways" or "chop" falls through to the all-axis branch.
        val mode = preferencesManager.gestureMode
        // Dominant signed axis for the selected gesture mode
        val primaryAxis: Float
        val effectiveAccel = when (mode) {
            "sideways" -> {
                // Horizontal thrusts along the x axis with a damped Z contribution
                primaryAxis = accelX
                // With x 10 and z 10 this gives sqrt(100 + 16) ≈ 10.77, so Z adds far less than X.
                kotlin.math.sqrt(accelX * accelX + (accelZ * 0.4f) * (accelZ * 0.4f))
            }
            "chop" -> {
                // Focus on y or z axes (standard custom chopping axes)
                primaryAxis = if (Math.abs(accelZ) > Math.abs(accelY)) accelZ else accelY
                kotlin.math.sqrt(accelY * accelY + accelZ * accelZ)
            }
            else -> { // default to 'all'
                // Picks the axis with the largest absolute value; ties fall through the later
                // comparisons and end at y.
                primaryAxis = if (Math.abs(accelZ) > Math.abs(accelX) && Math.abs(accelZ) > Math.abs(accelY)) accelZ
                    else if (Math.abs(accelX) > Math.abs(accelY)) accelX else accelY
                kotlin.math.sqrt(accelX * accelX + accelY * accelY + accelZ * accelZ)
            }
        }

        // Live update the UI debug metrics
        _liveMetrics.value = _liveMetrics.value.copy(
            acceleration = effectiveAccel,
            x = accelX,
            y = accelY,
            z = accelZ
        )

        // Cooldown checking
        if (currentState == State.COOLDOWN) {
            // An expired cooldown goes to IDLE and this same reading continues on, so it can start
            // a new first stroke.
            if (now >= cooldownUntil) {
                currentState = State.IDLE
            } else {
                return // ignore readings during absolute recovery window
            }
        }

        // Pocket Mode check: if phone is in pocket, ignore gestures entirely
        val isPocketModeEnabled = preferencesManager.getPocketModeEnabled()
        // Uses the flag as last set by a proximity event; this check comes after the cooldown
        // check so a running cooldown still expires.
        if (isPocketModeEnabled && isPhoneCovered) {
            // Reset any ongoing chops if the pocket trigger is active
            if (currentState != State.IDLE) {
                // resetState also clears the gravity estimate, so the accelerometer path reseeds
                // on the next reading.
                resetState()
            }
            return
        }

        val threshold = preferencesManager.getSensitivity()
        // Sensitivity 20 gives 7.6; sensitivity 10 gives 3.8, which is raised to the 4.5 floor.
        val lullThreshold = Math.max(4.5f, threshold * 0.38f) // Lull threshold ending the first chop

        when (currentState) {
            State.IDLE -> {
                if (effectiveAccel >= threshold) {
                    currentState = State.CHOP_1_IN_PROGRESS
                    chop1StartTime = now
                    chop1LullStartTime = 0L
                    chop1MaxAccel = effectiveAccel
                    chop1PrimarySign = Math.signum(primaryAxis)
                    _liveMetrics.value = _liveMetrics.value.copy(lastEvent = "Chop 1 Started")
                }
            }
            State.CHOP_1_IN_PROGRESS -> {
                if (effectiveAccel > chop1MaxAccel) {
                    chop1MaxAccel = effectiveAccel
                }

                val elapsedSinceChop1Start = now - chop1StartTime

                // Timeout for the first chop if no lull detected quickly
                if (elapsedSinceChop1Start > 380L) {
                    currentState = State.IDLE
                    return
                }

                // Detect a lull below the lower threshold
                val isRebound = effectiveAccel < lullThreshold
                // A dip within the first 70 ms does not end the stroke, so the first stroke lasts
                // at least that long.
                if (isRebound && elapsedSinceChop1Start >= 70L) {
                    currentState = State.AWAITING_CHOP_2
                    chop1LullStartTime = now
                    _liveMetrics.value = _liveMetrics.value.copy(lastEvent = "Chop 1 Done - Ready for Chop 2")
                }
            }
            State.AWAITING_CHOP_2 -> {
                val totalElapsedSinceChop1Start = now - chop1StartTime
                val lullDuration = now - chop1LullStartTime

                // Timeout the detection gap between chop 1 and 2 if user stops waving
                if (totalElapsedSinceChop1Start > 850L) {
                    currentState = State.IDLE
                    _liveMetrics.value = _liveMetrics.value.copy(lastEvent = "Chop 2 Timed Out")
                    return
                }

                // Lull must be of some measurable minimum duration, to prevent mechanical jitter counts
                val hasLull = lullDuration >= 50L

                // Chop 2 spike must reach the threshold
                val isChop2Spike = effectiveAccel >= threshold
                // All three must hold in the same reading. With a first stroke at 0 and a lull at
                // 100, a spike at 140 fails (lull 40 ms, total 140) while one at 200 passes;
                // failing readings just keep waiting.
                if (hasLull && totalElapsedSinceChop1Start >= 180L && isChop2Spike) {
                    // DOUBLE CHOP VALIDATED!
                    currentState = State.COOLDOWN
                    // State becomes COOLDOWN before the callback runs, so another trigger is
                    // blocked for 800 ms whatever the callback does.
                    cooldownUntil = now + COOLDOWN_DURATION_MS
                    
                    _liveMetrics.value = _liveMetrics.value.copy(lastEvent = "Double Chop Triggered! 🔦")
                    Log.i(TAG, "Double Chop recognized! Elapsed: ${totalElapsedSinceChop1Start}ms, Lull: ${lullDuration}ms")

                    onDoubleShakeListener()
                }
            }
            // COOLDOWN either returned early or became IDLE above, so this branch only keeps the
            // when exhaustive.
            State.COOLDOWN -> {
                // Ignored completely here, handled at the top of this fun
            }
        }
    }

    /**
     * Accuracy changes do not affect detection.
     */
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        // Not used
    }
}
