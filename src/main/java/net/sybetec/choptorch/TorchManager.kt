/*
 * Turns the device flashlight on and off through the camera service and gives haptic feedback for
 * each switch. A single shared instance is built from the application context. At construction it
 * picks one camera with a flash, publishes whether one was found in hasFlashUnit, and registers a
 * torch callback. That callback mirrors outside torch changes for that camera into isTorchOn.
 * setTorch, and toggleTorch through it, switches the torch, updates isTorchOn at once, restarts an
 * optional auto-off timer, then plays a vibration pattern picked from the preferences.
 */
package net.sybetec.choptorch

import android.content.Context
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class TorchManager private constructor(private val context: Context) {

    companion object {
        private const val TAG = "TorchManager"

        @Volatile
        private var instance: TorchManager? = null

        /**
         * Double-checked locking: the volatile read skips the lock once the instance exists, and
         * the second check inside the lock stops two threads from each building one; only the
         * application context is kept.
         */
        fun getInstance(context: Context): TorchManager {
            return instance ?: synchronized(this) {
                instance ?: TorchManager(context.applicationContext).also { instance = it }
            }
        }
    }

    private val cameraManager: CameraManager? = context.getSystemService(Context.CAMERA_SERVICE) as? CameraManager
    private var targetCameraId: String? = null
    private var autoOffJob: Job? = null

    private val vibrator: Vibrator? = run {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val vibratorManager = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
            vibratorManager?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }
    }

    private val _isTorchOn = MutableStateFlow(false)
    val isTorchOn: StateFlow<Boolean> = _isTorchOn.asStateFlow()

    private val _hasFlashUnit = MutableStateFlow(true)
    val hasFlashUnit: StateFlow<Boolean> = _hasFlashUnit.asStateFlow()

    /**
     * Only events for targetCameraId reach isTorchOn, so torch changes on other cameras are
     * ignored.
     */
    private val torchCallback = object : CameraManager.TorchCallback() {
        override fun onTorchModeChanged(cameraId: String, enabled: Boolean) {
            super.onTorchModeChanged(cameraId, enabled)
            if (cameraId == targetCameraId) {
                _isTorchOn.value = enabled
            }
        }

        // When the torch can't be used, for example while another client holds the camera, it is
        // reported as off.
        override fun onTorchModeUnavailable(cameraId: String) {
            super.onTorchModeUnavailable(cameraId)
            if (cameraId == targetCameraId) {
                _isTorchOn.value = false
            }
        }
    }

    /**
     * initCamera must not use coroutineScope, because that property is declared below and is still
     * uninitialized while this block runs.
     */
    init {
        initCamera()
    }

    private val coroutineScope = CoroutineScope(Dispatchers.Main)

    /**
     * A back-facing camera with a flash wins; otherwise the first camera with any flash is used.
     * With camera "0" back without flash and "1" front with flash, the loop finds nothing and the
     * fallback picks "1".
     */
    private fun initCamera() {
        val manager = cameraManager ?: run {
            _hasFlashUnit.value = false
            return
        }
        try {
            // Find camera with Flash Unit (back lens prioritized)
            val cameraIds = manager.cameraIdList
            for (id in cameraIds) {
                val characteristics = manager.getCameraCharacteristics(id)
                val hasFlash = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) ?: false
                val lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING)
                if (hasFlash && lensFacing == CameraCharacteristics.LENS_FACING_BACK) {
                    targetCameraId = id
                    break
                }
            }

            // Fallback if no back camera flash is found: any camera with a flash, front included
            if (targetCameraId == null) {
                targetCameraId = cameraIds.firstOrNull { id ->
                    manager.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
                }
            }

            // Stays true only when a camera was chosen; a missing camera service or any exception
            // sets it false instead.
            _hasFlashUnit.value = targetCameraId != null

            // With a null handler, callbacks arrive on the looper of the thread that builds the
            // instance.
            manager.registerTorchCallback(torchCallback, null)
        } catch (e: Exception) {
            Log.e(TAG, "Error initializing camera for torch: ${e.message}")
            _hasFlashUnit.value = false
        }
    }

    fun toggleTorch(preferencesManager: PreferencesManager? = null) {
        // Flips the last known state, which the callback keeps in step with outside changes.
        setTorch(!_isTorchOn.value, preferencesManager)
    }

    fun setTorch(enable: Boolean, preferencesManager: PreferencesManager? = null) {
        // With no chosen camera this is a silent no-op: no state change, timer or vibration.
        val id = targetCameraId ?: return
        try {
            cameraManager?.setTorchMode(id, enable)
            // We will update _isTorchOn in callback or immediately to give instant UI feedback
            _isTorchOn.value = enable
            
            // Handle auto-off timer logic
            autoOffJob?.cancel()
            // Every call clears the previous timer, so turning off stops it and turning on again
            // restarts it from zero.
            autoOffJob = null
            
            if (enable && preferencesManager != null && preferencesManager.hasActiveAccess && preferencesManager.autoOffMinutes > 0) {
                // For 5 minutes: 5 * 60 = 300 as Int, then * 1000L gives 300000 ms as a Long.
                val millis = preferencesManager.autoOffMinutes * 60 * 1000L
                autoOffJob = coroutineScope.launch {
                    delay(millis)
                    // Checked again because the torch may have been switched off meanwhile, for
                    // example through the callback.
                    if (_isTorchOn.value) {
                        Log.i(TAG, "Auto-Off timer fired after ${preferencesManager.autoOffMinutes} minutes")
                        // This call cancels its own job, but cancellation only takes effect at a
                        // suspension point, so the rest of setTorch still runs, haptics included.
                        setTorch(false, preferencesManager) // Turn off safely
                    }
                }
            }

            // Perform hardware haptic feedback if enabled
            if (preferencesManager == null || preferencesManager.vibrationEnabled) {
                // Without preferences, feedback always plays in the default style.
                triggerHapticFeedback(enable, preferencesManager)
            }
        } catch (e: CameraAccessException) {
            Log.e(TAG, "CameraAccessException while setting torch mode: ${e.message}")
        } catch (e: Exception) {
            Log.e(TAG, "Exception while setting torch mode: ${e.message}")
        }
    }

    private fun triggerHapticFeedback(turningOn: Boolean, preferencesManager: PreferencesManager? = null) {
        try {
            val vib = vibrator ?: return
            if (!vib.hasVibrator()) return

            // Any unknown or missing style falls through to the else branch.
            val style = preferencesManager?.vibrationStyle ?: "motorola"

            when (style) {
                "crisp" -> {
                    if (turningOn) {
                        // Very quick sharp crisp click for ON
                        vib.vibrate(VibrationEffect.createOneShot(25, 255))
                    } else {
                        // Even crisper and faster for OFF
                        vib.vibrate(VibrationEffect.createOneShot(18, 180))
                    }
                }
                "pulse" -> {
                    if (turningOn) {
                        // Three rhythmic pulses for ON
                        val timings = longArrayOf(0, 30, 40, 30, 40, 30)
                        val amplitudes = intArrayOf(0, 180, 0, 220, 0, 255)
                        // Timings alternate off and on from an initial 0 ms off, with amplitude 0
                        // in the gaps: pulses of 30 ms at 180, 220 and 255 with 40 ms gaps, about
                        // 170 ms in all; -1 means no repeat.
                        vib.vibrate(VibrationEffect.createWaveform(timings, amplitudes, -1))
                    } else {
                        // Single solid low-reverberant pulse for OFF
                        vib.vibrate(VibrationEffect.createOneShot(45, 150))
                    }
                }
                "subtle" -> {
                    // Gentle light short vibration for toggle both ON/OFF
                    vib.vibrate(VibrationEffect.createOneShot(15, 100))
                }
                else -> {
                    // Default fallback (Moto Style)
                    if (turningOn) {
                        // High intensity double pulse click for ON
                        val timings = longArrayOf(0, 40, 60, 40)
                        // 40 ms at 200, 60 ms off, then 40 ms at 255, about 140 ms in all.
                        val amplitudes = intArrayOf(0, 200, 0, 255)
                        vib.vibrate(VibrationEffect.createWaveform(timings, amplitudes, -1))
                    } else {
                        // Single crisp fall for OFF
                        vib.vibrate(VibrationEffect.createOneShot(55, VibrationEffect.DEFAULT_AMPLITUDE))
                    }
                }
            }
        } catch (e: Exception) {
            // Vibration errors are only logged; by now the torch state has already been set.
            Log.w(TAG, "Failed to vibrate: ${e.message}")
        }
    }
}
