/*
 * Tests the PhotoViewer composable directly, using ChatMessage photos backed by files written into
 * the app's files directory. closes renders the viewer in a 400×300 desktop test window and adds a
 * direct navigation input to the dispatcher, so a test can deliver a back event. It then runs the
 * test's gestures and reports whether the viewer called its close callback. centre samples the
 * middle pixel to tell which page is showing.
 */
package com.jalvovo.app

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.test.DesktopComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.v2.runDesktopComposeUiTest
import androidx.navigationevent.DirectNavigationEventInput
import androidx.navigationevent.compose.LocalNavigationEventDispatcherOwner
import com.jalvovo.app.data.ChatMessage
import com.jalvovo.app.ui.PhotoViewer
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** PhotoViewer, which no route of this version opens, called with photo messages whose files the test makes. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class PhotoViewerTest {

    /** A photo message of one solid colour, or with a file that is no image when [rgb] is null. */
    private fun photo(name: String, rgb: Int?): ChatMessage {
        val file = File(RuntimeEnvironment.getApplication().filesDir, name)
        if (rgb == null) {
            file.writeText("not an image")
        } else {
            // A 64×48 image filled with a single colour, so any pixel taken from the drawn photo
            // has that colour.
            val image = BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB)
            for (x in 0 until 64) for (y in 0 until 48) image.setRGB(x, y, rgb)
            ImageIO.write(image, "png", file)
        }
        return ChatMessage(name, "*", "peer", "Bob", "", 1L, false, filePath = file.path)
    }

    /** Shows the viewer, runs [act] (given a way to send a back event) and tells whether the viewer asked to close. */
    private fun closes(photos: List<ChatMessage>, act: DesktopComposeUiTest.(back: () -> Unit) -> Unit): Boolean {
        var closed = false
        val back = DirectNavigationEventInput()
        runDesktopComposeUiTest(width = 400, height = 300) {
            setContent {
                // Done inside setContent because the dispatcher owner is read from a composition
                // local.
                LocalNavigationEventDispatcherOwner.current!!.navigationEventDispatcher.addInput(back)
                PhotoViewer(photos, 0) { closed = true }
            }
            // runOnIdle delivers the back event on the UI thread once the viewer has settled.
            act { runOnIdle { back.backCompleted() } }
            waitForIdle()
        }
        // Set by the viewer's close callback during the run, and read only after the run ends.
        return closed
    }

    private fun DesktopComposeUiTest.centre(): Color = captureToImage().toPixelMap().let { it[it.width / 2, it.height / 2] }

    @Test
    fun pagesTurnOnSwipeAndATapCloses() {
        val photos = listOf(photo("red.png", 0xFF0000), photo("green.png", 0x00FF00))
        assertTrue(closes(photos) {
            // The first page, index 0, is the red photo.
            assertEquals(Color.Red, centre())
            onRoot().performTouchInput { swipeLeft() }
            waitForIdle()
            // A left swipe turns to the next page.
            assertEquals(Color.Green, centre())
            // A tap on a page that is not zoomed closes the viewer.
            onRoot().performTouchInput { click(center) }
        })
    }

    @Test
    fun backAndSwipeDownCloseButATapWhileZoomedDoesNot() {
        val photos = listOf(photo("red.png", 0xFF0000))
        assertTrue(closes(photos) { back -> back() })
        // A downward swipe also closes it.
        assertTrue(closes(photos) { onRoot().performTouchInput { swipeDown() } })
        assertFalse(closes(photos) {
            onRoot().performTouchInput {
                // The two fingers move apart from 20 px to 200 px, which zooms in, so the
                // following tap must not close.
                pinch(center - Offset(10f, 0f), center - Offset(100f, 0f), center + Offset(10f, 0f), center + Offset(100f, 0f))
            }
            waitForIdle()
            onRoot().performTouchInput { click(center) }
        })
    }

    @Test
    fun undecodableFileClosesOnTap() {
        // A file that cannot be decoded still shows something that closes on a tap.
        assertTrue(closes(listOf(photo("bad.png", null))) { onRoot().performTouchInput { click(center) } })
    }
}
