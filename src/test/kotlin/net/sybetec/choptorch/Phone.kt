package net.sybetec.choptorch

import android.app.Activity
import android.content.ComponentName
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/**
 * The host's part under Robolectric: what a phone gives the app (a back camera with a flash unit,
 * motion and proximity sensors, the bound service's binder), and a reader of the Compose screen.
 */
object Phone {
    val app get() = RuntimeEnvironment.getApplication()
    val sensorManager get() = app.getSystemService(SensorManager::class.java)!!
    val cameraManager get() = app.getSystemService(CameraManager::class.java)!!
    lateinit var motion: Sensor
    lateinit var proximity: Sensor

    fun setUp() {
        // Camera "0" faces back and has a flash. torchLit reads this camera.
        cameras(CameraCharacteristics.LENS_FACING_BACK to true)
        motion = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION)
        proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY).also { shadowOf(it).setMaximumRange(5f) }
        shadowOf(sensorManager).addSensor(motion)
        shadowOf(sensorManager).addSensor(proximity)
    }

    /** Fits the phone with cameras "0", "1"… (lens facing to flash unit) in place of its own. */
    fun cameras(vararg facingAndFlash: Pair<Int, Boolean>) {
        // TorchManager is a process-wide singleton: each set of cameras gets a new one.
        TorchManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val manager = shadowOf(cameraManager)
        // Removes every camera first, so ids start again at "0".
        cameraManager.cameraIdList.forEach(manager::removeCamera)
        facingAndFlash.forEachIndexed { id, (facing, flash) ->
            val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash)
            shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing)
            // The id is the argument's index.
            manager.addCamera("$id", characteristics)
        }
    }

    /** Creates the service as the system would and hands its binder to bindService(). */
    fun bindableService(): ChopTorchService {
        val service = Robolectric.buildService(ChopTorchService::class.java).create().get()
        // Without this, bindService never gets a binder and the connection is never made.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, ChopTorchService::class.java), service.onBind(null)
        )
        return service
    }

    val torchLit get() = shadowOf(cameraManager).getTorchMode("0")

    /**
     * Moves the main looper's clock on and runs the tasks that fall due.
     */
    fun idle(millis: Long = 500) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Sends a reading to the registered listeners, after moving the clock on by [afterMillis]. */
    fun sense(sensor: Sensor, afterMillis: Long, vararg values: Float) {
        // Timestamps come from the advanced clock, so the detector sees the gaps between readings.
        ShadowSystemClock.advanceBy(Duration.ofMillis(afterMillis))
        shadowOf(sensorManager).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values)
                .setTimestamp(SystemClock.elapsedRealtimeNanos()).build()
        )
    }

    /** A first spike, a lull and a second spike along one axis (0 = x, 1 = y, 2 = z). */
    fun doubleChop(force: Float = 20f, axis: Int = 0, sensor: Sensor = motion) {
        fun along(value: Float) = FloatArray(3).also { it[axis] = value }
        sense(sensor, 0, *along(force))
        // A 1 m/s² lull between two spikes 200 ms apart.
        sense(sensor, 100, *along(1f))
        sense(sensor, 100, *along(force))
    }

    private fun roots(view: View): List<RootForTest> = when {
        view is RootForTest -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Every merged semantics node of the activity and of a dialog that is showing. */
    fun nodes(activity: Activity): List<SemanticsNode> {
        // A dialog is a separate window, so its nodes are read from its own decor view.
        val views = listOfNotNull(activity.window.decorView, ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView)
        fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { walk(it) }
        return views.flatMap { roots(it) }.flatMap { walk(it.semanticsOwner.rootSemanticsNode) }
    }

    fun text(node: SemanticsNode): String =
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)))
            .joinToString(" ")

    fun screen(activity: Activity): String = nodes(activity).joinToString("\n") { text(it) }

    fun node(activity: Activity, text: String): SemanticsNode =
        nodes(activity).firstOrNull { text in text(it) && SemanticsActions.OnClick in it.config }
            ?: throw AssertionError("No clickable \"$text\" in:\n${screen(activity)}")

    fun click(activity: Activity, text: String) {
        node(activity, text).config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** The switches in screen order: detection, pocket guard, haptic click, start on boot. */
    fun switches(activity: Activity): List<SemanticsNode> =
        nodes(activity).filter { SemanticsProperties.ToggleableState in it.config }
}
