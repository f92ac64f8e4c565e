/*
 * Wraps one private SharedPreferences file with typed getters and setters, and every setter writes
 * through apply. The constructor stamps the trial start on first use. The trial length, the
 * lifetime flag and redeemActivationKey then feed hasActiveAccess. getSharedPreferences gives
 * every instance in the process the same backing object. So a value written through one instance
 * is read by the others, and it reaches listeners registered through any of them.
 */
package net.sybetec.choptorch

import android.content.Context
import android.content.SharedPreferences

/**
 * Every setting of the app, kept in one SharedPreferences file, with the 28-day trial and the
 * lifetime flag that hasActiveAccess combines.
 */
class PreferencesManager(context: Context) {

    companion object {
        private const val PREFS_NAME = "choptorch_prefs"
        private const val KEY_SERVICE_ENABLED = "service_enabled"
        private const val KEY_SENSITIVITY = "sensitivity"
        private const val KEY_GESTURE_MODE = "gesture_mode"
        private const val KEY_POCKET_MODE = "pocket_mode"
        private const val KEY_VIBRATION = "vibration"
        private const val KEY_START_ON_BOOT = "start_on_boot"
        private const val KEY_AUTO_OFF_MINUTES = "auto_off_minutes"
        private const val KEY_VIBRATION_STYLE = "vibration_style"
        private const val KEY_TRIAL_START = "trial_start"
        private const val KEY_LIFETIME_UNLOCKED = "lifetime_unlocked"
        private const val TRIAL_DAYS = 28
        /**
         * A Long of 86,400,000, so multiplying it by a day count does not overflow Int.
         */
        private const val DAY_MS = 24 * 60 * 60 * 1000L
    }

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    init {
        // The trial starts at the first run, and the start time is stored only once.
        if (!prefs.contains(KEY_TRIAL_START)) {
            // apply writes to disk later but updates the in-memory value at once, so later reads
            // in this process already see the start time.
            prefs.edit().putLong(KEY_TRIAL_START, System.currentTimeMillis()).apply()
        }
    }

    /**
     * Defaults to true, so a fresh install counts as enabled; starting on boot still also needs
     * getStartOnBoot.
     */
    fun isServiceEnabled(): Boolean = prefs.getBoolean(KEY_SERVICE_ENABLED, true)

    fun setServiceEnabled(enabled: Boolean) = prefs.edit().putBoolean(KEY_SERVICE_ENABLED, enabled).apply()

    /**
     * Default threshold 16.5, which the screen shows in m/s².
     */
    fun getSensitivity(): Float = prefs.getFloat(KEY_SENSITIVITY, 16.5f)

    fun setSensitivity(value: Float) = prefs.edit().putFloat(KEY_SENSITIVITY, value).apply()

    /**
     * The elvis covers getString's nullable return; the stored value is not checked against any
     * fixed set of modes.
     */
    val gestureMode: String
        get() = prefs.getString(KEY_GESTURE_MODE, "both") ?: "both"

    fun setGestureMode(mode: String) = prefs.edit().putString(KEY_GESTURE_MODE, mode).apply()

    fun getPocketModeEnabled(): Boolean = prefs.getBoolean(KEY_POCKET_MODE, false)

    fun setPocketModeEnabled(enabled: Boolean) = prefs.edit().putBoolean(KEY_POCKET_MODE, enabled).apply()

    val vibrationEnabled: Boolean
        get() = prefs.getBoolean(KEY_VIBRATION, true)

    fun setVibrationEnabled(enabled: Boolean) = prefs.edit().putBoolean(KEY_VIBRATION, enabled).apply()

    fun getStartOnBoot(): Boolean = prefs.getBoolean(KEY_START_ON_BOOT, false)

    fun setStartOnBoot(enabled: Boolean) = prefs.edit().putBoolean(KEY_START_ON_BOOT, enabled).apply()

    /** 0 means the auto-off timer is off. */
    val autoOffMinutes: Int
        get() = prefs.getInt(KEY_AUTO_OFF_MINUTES, 0)

    fun setAutoOffMinutes(minutes: Int) = prefs.edit().putInt(KEY_AUTO_OFF_MINUTES, minutes).apply()

    val vibrationStyle: String
        get() = prefs.getString(KEY_VIBRATION_STYLE, "motorola") ?: "motorola"

    fun setVibrationStyle(style: String) = prefs.edit().putString(KEY_VIBRATION_STYLE, style).apply()

    /** 28 on the first day, counting down to 0 when the trial has ended. */
    fun getTrialDaysRemaining(): Int {
        // Whole days by integer division: 27.9 days after the start gives 27 used and 1 remaining,
        // and 28 full days gives 0. The default applies only if the key was removed, and then
        // counts as day one. A clock earlier than the start makes daysUsed negative and the result
        // larger than 28.
        val daysUsed = (System.currentTimeMillis() - prefs.getLong(KEY_TRIAL_START, System.currentTimeMillis())) / DAY_MS
        // Clamped at 0, so 40 days in gives 0 rather than -12.
        return (TRIAL_DAYS - daysUsed).toInt().coerceAtLeast(0)
    }

    fun isTrialActive(): Boolean = getTrialDaysRemaining() > 0

    /**
     * Moves the start 29 days back: 28 - 29 = -1, clamped to 0, so isTrialActive turns false at
     * once.
     */
    fun expireTrialForTesting() =
        prefs.edit().putLong(KEY_TRIAL_START, System.currentTimeMillis() - (TRIAL_DAYS + 1) * DAY_MS).apply()

    /**
     * Restarts the count, so getTrialDaysRemaining returns 28 again.
     */
    fun resetTrialForTesting() = prefs.edit().putLong(KEY_TRIAL_START, System.currentTimeMillis()).apply()

    fun isLifetimeUnlocked(): Boolean = prefs.getBoolean(KEY_LIFETIME_UNLOCKED, false)

    fun setLifetimeUnlocked(unlocked: Boolean) = prefs.edit().putBoolean(KEY_LIFETIME_UNLOCKED, unlocked).apply()

    /**
     * Recomputed on each read, so it can turn false by the clock alone, with no write to the file.
     */
    val hasActiveAccess: Boolean
        get() = isLifetimeUnlocked() || isTrialActive()

    /** Unlocks lifetime only when the trimmed key passes LicenseValidator; otherwise changes nothing. */
    fun redeemActivationKey(key: String): Boolean {
        // Surrounding spaces are removed but case is not changed, so a lower-case key fails the
        // pattern.
        if (!LicenseValidator.verify(key.trim())) return false
        // Writing the flag notifies registered listeners, which is how BillingManager's flow
        // learns of a key unlock.
        setLifetimeUnlocked(true)
        return true
    }

    /** SharedPreferences holds the listener weakly: the caller keeps a reference to it. */
    fun registerChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) =
        prefs.registerOnSharedPreferenceChangeListener(listener)

    fun unregisterChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) =
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
}
