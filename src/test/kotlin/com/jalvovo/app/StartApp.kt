/*
 * Runs as a test only to launch the app. It starts MainActivity under Robolectric, renders its
 * content in a 480×800 headless window, encodes the captured frame as a PNG with Skia and writes
 * it to target/screen.png. It then destroys the activity so its engine stops.
 */
package com.jalvovo.app

import androidx.compose.ui.graphics.asSkiaBitmap
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.v2.runDesktopComposeUiTest
import java.io.File
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The start command (see README): launches MainActivity, renders its content headless and saves a PNG of it. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() = runDesktopComposeUiTest(width = 480, height = 800) {
        val app = Robolectric.buildActivity(MainActivity::class.java).setup()
        setContent { app.get().composeContent!!() }
        waitForIdle()
        val png = Image.makeFromBitmap(captureToImage().asSkiaBitmap()).encodeToData(EncodedImageFormat.PNG)!!.bytes
        // The path is resolved against the working directory, and the absolute form is printed.
        val out = File("target/screen.png").absoluteFile
        out.writeBytes(png)
        println("Screen saved to $out")
        app.destroy()
    }
}
