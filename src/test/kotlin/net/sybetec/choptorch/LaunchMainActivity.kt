package net.sybetec.choptorch

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: does the Android launcher's part and no more. Gives what a phone gives, launches
 * MainActivity at phone size and writes its first screen to target/screen.png.
 * Run: mvn -B -q test -Dtest=LaunchMainActivity
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class LaunchMainActivity {

    @Test
    fun launch() {
        Phone.setUp()
        // Registers the binder before launch, so the activity's bindService connects.
        Phone.bindableService()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Phone.idle()
        val view = activity.window.decorView
        // The size comes from the qualifiers: 411 dp at xhdpi gives 822 px wide.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The path is relative to the working directory. Writing fails if target/ does not exist.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Wrote target/screen.png (${bitmap.width}x${bitmap.height})")
    }
}
