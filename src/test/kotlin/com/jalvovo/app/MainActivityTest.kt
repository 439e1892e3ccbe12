package com.jalvovo.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.v2.runDesktopComposeUiTest
import com.jalvovo.app.net.Packet
import java.net.DatagramSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

/** The jobs through MainActivity's own content, with peers on 127.0.0.1. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    private fun restart(app: ActivityController<MainActivity>): ActivityController<MainActivity> {
        app.destroy()
        TestPeer.awaitPortFree()
        return launch()
    }

    /** Renders MainActivity's content; the returned holder swaps in a restarted activity. */
    private fun ComposeUiTest.show(first: ActivityController<MainActivity>): Holder {
        val holder = Holder(first)
        setContent { key(holder.app) { holder.app.get().composeContent!!() } }
        return holder
    }

    private class Holder(first: ActivityController<MainActivity>) {
        var app by mutableStateOf(first)
    }

    private fun ComposeUiTest.waitForText(text: String) = waitUntil(timeoutMillis = 5000) {
        onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun ComposeUiTest.type(hint: String, text: String) =
        onNode(hasSetTextAction() and hasText(hint)).performTextInput(text)

    private fun ComposeUiTest.signIn(name: String = "Alice") {
        type("Your nickname", name)
        onNodeWithText("Start chatting").performClick()
        waitForText("Lobby")
    }

    @Test
    fun nicknameRefusesBlankIsAnnouncedAndSurvivesRestart() = runDesktopComposeUiTest {
        // 127.0.0.1 is our own address, which a sweep skips: this remembered peer sits on 127.0.0.2.
        TestPeer(address = "127.0.0.2").use { peer ->
            val screen = show(launch())
            // While our name is blank, a peer's hello gets no answer.
            peer.send(Packet.TYPE_HELLO)
            assertNull(peer.receive(Packet.TYPE_HELLO_ACK, 1000))

            onNodeWithText("Start chatting").performClick()
            waitForText("Enter a nickname")
            signIn("Alice")
            assertEquals("Alice", peer.receive(Packet.TYPE_HELLO)?.name)

            screen.app = restart(screen.app)
            waitForText("Lobby")
            assertEquals(0, onAllNodes(hasText("Choose a nickname")).fetchSemanticsNodes().size)
            screen.app.destroy()
        }
    }
}
