/*
 * Launches the app once under native graphics and saves one frame of its window as a PNG file.
 */
package com.valmevan.app

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (mvn -q test -Dtest=StartApp): Robolectric as the app's host grants
 * its permissions, starts MainActivity and writes what the screen shows to target/screen.png.
 * The compose rule runs the frames, with the ring's endless animation paused as in every test.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        // Granted before launch, so the permission callback registers the step and GPS listeners
        // as it would on a device.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
        )
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity ->
            compose.waitForIdle()
            val view = activity.window.decorView
            // The bitmap takes the decor view's laid-out size, which exists only after
            // waitForIdle; createBitmap throws on a zero width or height.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // The path is relative to the working directory, and the quality of 100 is ignored by
            // the lossless PNG format.
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
