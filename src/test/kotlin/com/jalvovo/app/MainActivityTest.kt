/*
 * Runs MainActivity under Robolectric and renders its content inside a desktop Compose test. The
 * screens are driven by their visible English strings while TestPeer sockets play the other side.
 * app is Compose state, so show's key(app) throws away remembered UI state and recomposes when
 * restart swaps in a new activity. Every test ends by destroying the activity and waiting until
 * the port is free, so no two tests share a bound engine.
 */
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
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.v2.runDesktopComposeUiTest
import com.jalvovo.app.data.DiscoveryStore
import com.jalvovo.app.net.Packet
import java.net.DatagramSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** The jobs through MainActivity's own content, with peers on loopback. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Being a mutableStateOf, app is read by the composition, and replacing it recomposes the
     * content keyed on it.
     */
    private var app by mutableStateOf<ActivityController<MainActivity>?>(null)

    @After
    fun stop() {
        // app is null if a test failed before launch, hence the safe call.
        app?.destroy()
        TestPeer.awaitEngine(bound = false)
    }

    /** Launches MainActivity and waits until its engine listens. */
    private fun launch() {
        app = Robolectric.buildActivity(MainActivity::class.java).setup()
        TestPeer.awaitEngine(bound = true)
    }

    /** Launches MainActivity and renders its content; [restart] swaps in a new activity. */
    private fun ComposeUiTest.show() {
        launch()
        // key(app) discards the content's remembered state, such as the open conversation,
        // whenever app changes, much as a recreated activity starts fresh.
        setContent { key(app) { app?.get()?.composeContent?.invoke() } }
    }

    private fun restart() {
        app?.destroy()
        // The old engine must release the port before the new one binds it.
        TestPeer.awaitEngine(bound = false)
        launch()
    }

    private fun ComposeUiTest.waitForText(text: String, ms: Long = 5000) = waitUntil(timeoutMillis = ms) {
        // The substring match lets a text found inside a longer string count.
        onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun ComposeUiTest.type(shown: String, text: String) =
        onNode(hasSetTextAction() and hasText(shown, substring = true)).performTextReplacement(text)

    private fun ComposeUiTest.signIn() {
        type("Your nickname", "Alice")
        onNodeWithText("Start chatting").performClick()
        // The lobby row appears only once the engine holds a nickname that is not blank.
        waitForText("Lobby")
    }

    /** Signs in and has [peer] say hello; returns our id, from the hello_ack. */
    private fun ComposeUiTest.signInAndMeet(peer: TestPeer): String {
        show()
        signIn()
        peer.send(Packet.TYPE_HELLO)
        // The hello_ack's id field carries the engine's own device id.
        return peer.receive(Packet.TYPE_HELLO_ACK)!!.id
    }

    private fun ComposeUiTest.send(text: String) {
        type("Message", text)
        onNodeWithText("Send").performClick()
        // Runs the click's coroutine, which hands the send to the engine's IO thread.
        waitForIdle()
    }

    @Test
    fun nicknameRefusesBlankIsAnnouncedAndSurvivesRestart() = runDesktopComposeUiTest {
        // 127.0.0.1 is our own address, which a sweep skips: this remembered peer sits on 127.0.0.2.
        TestPeer(address = "127.0.0.2").use { peer ->
            show()
            // While our name is blank, a peer's hello gets no answer.
            peer.send(Packet.TYPE_HELLO)
            // One second with no reply counts as no answer.
            assertNull(peer.receive(Packet.TYPE_HELLO_ACK, 1000))

            // With the field still empty, the click must produce the error rather than a name.
            onNodeWithText("Start chatting").performClick()
            waitForText("Enter a nickname")
            signIn()
            // Setting the name sends a hello to the remembered peer within receive's default 3 s.
            assertEquals("Alice", peer.receive(Packet.TYPE_HELLO)?.name)

            restart()
            waitForText("Lobby")
            // After restart the name is loaded from storage, so the nickname screen does not
            // return.
            assertEquals(0, onAllNodes(hasText("Choose a nickname")).fetchSemanticsNodes().size)
        }
    }

    @Test
    fun peerAppearsOnHelloAndLeavesOnBye() = runDesktopComposeUiTest {
        TestPeer().use { peer ->
            show()
            signIn()
            waitForText("Searching for peers")
            peer.send(Packet.TYPE_HELLO)
            // The ack is addressed to the peer's id.
            assertEquals(peer.id, peer.receive(Packet.TYPE_HELLO_ACK)?.to)
            waitForText("Bob")
            peer.send(Packet.TYPE_BYE)
            // A bye removes the peer within the 5 s wait, well before the 15 s expiry.
            waitForText("Searching for peers")
        }
    }

    @Test
    fun lobbyMessagesGoBothWays() = runDesktopComposeUiTest {
        TestPeer().use { peer ->
            signInAndMeet(peer)
            onNodeWithText("Lobby").performClick()
            // The open lobby's title is the lobby_everyone string.
            waitForText("Lobby (everyone)")

            send("hi all")
            assertEquals("hi all", peer.receive(Packet.TYPE_GROUP)?.text)
            // Our own message appears under the "Me" label.
            waitForText("Me")
            peer.send(Packet.TYPE_GROUP, text = "hello from Bob")
            waitForText("hello from Bob")
        }
    }

    @Test
    fun directMessagesGoBothWaysAndAnOfflinePeerFails() = runDesktopComposeUiTest {
        TestPeer().use { peer ->
            val me = signInAndMeet(peer)
            waitForText("Bob")
            onNodeWithText("Bob").performClick()

            send("psst")
            val chat = peer.receive(Packet.TYPE_CHAT)!!
            // Comparing as a pair covers both the recipient and the text in one assertion.
            assertEquals(peer.id to "psst", chat.to to chat.text)
            peer.send(Packet.TYPE_CHAT, to = me, text = "psst back")
            waitForText("psst back")

            peer.send(Packet.TYPE_BYE)
            // Keeps sending until the engine has handled the bye and refuses the send as offline.
            // Each round re-types the text and clicks again.
            waitUntil(timeoutMillis = 5000) {
                send("still there?")
                onAllNodes(hasText("The peer is offline")).fetchSemanticsNodes().isNotEmpty()
            }
            // The screen's own failure line follows once sendChat returns false.
            waitForText("Send failed")
        }
    }

    @Test
    fun conversationReopensWithItsHistoryAfterRestart() = runDesktopComposeUiTest {
        TestPeer().use { peer ->
            show()
            signIn()
            onNodeWithText("Lobby").performClick()
            peer.send(Packet.TYPE_GROUP, text = "old news")
            waitForText("old news")

            restart()
            waitForText("Lobby")
            onNodeWithText("Lobby").performClick()
            // The new engine reads the lobby history back from storage.
            waitForText("old news")
        }
    }

    @Test
    fun extraSubnetsAreSweptAndSavedAndABadEntryIsShown() = runDesktopComposeUiTest {
        TestPeer(address = "127.0.0.2", port = Packet.PORT).use { peer ->
            show()
            signIn()
            type("e.g. 10.0.5.0/24", "127.0.0.0/30")
            onNodeWithText("Apply").performClick()
            // The next hello round (every 5 s) sweeps 127.0.0.2.
            assertEquals("Alice", peer.receive(Packet.TYPE_HELLO, 7000)?.name)

            // One bad entry refuses the whole line. RulesTest shows a /16 refused in the same way.
            type("127.0.0.0/30", "127.0.0.0/30, 10.1.0.0/16")
            onNodeWithText("Apply").performClick()
            waitForText("Bad subnet entry: 10.1.0.0/16")
            // The saved text is still the last accepted value.
            assertEquals("127.0.0.0/30", DiscoveryStore(RuntimeEnvironment.getApplication()).extraNets())
        }
    }

    @Test
    fun engineErrorsShow() = runDesktopComposeUiTest {
        show()
        // Here loopback is the only interface: a hello's one target, 255.255.255.255, is unreachable.
        signIn()
        waitForText("Could not send")

        app?.destroy()
        TestPeer.awaitEngine(bound = false)
        // Holding the port here makes the new engine's bind fail.
        DatagramSocket(Packet.PORT).use {
            // Built directly instead of through launch, because launch would wait for a bind that
            // never happens.
            app = Robolectric.buildActivity(MainActivity::class.java).setup()
            waitForText("Cannot listen on UDP port 36912")
        }
    }
}
