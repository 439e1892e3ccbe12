/*
 * Drives a real ChatEngine under Robolectric against TestPeer sockets on loopback. It checks peer
 * expiry, the startup sweep of remembered peers, send failures over a blocked route, filtering of
 * direct chats, duplicate message ids and text length limits. Each test gets a fresh engine and
 * scope from startEngine. The engine's state flows are read directly and polled with eventually.
 * stop tears things down in reverse and waits until the port is free, so the next test's engine
 * can bind it.
 */
package com.jalvovo.app

import com.jalvovo.app.data.ChatStore
import com.jalvovo.app.data.DiscoveryStore
import com.jalvovo.app.data.IdentityStore
import com.jalvovo.app.net.ChatEngine
import com.jalvovo.app.net.Packet
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The engine's rules that the screens don't reach, with the real stores and peers on loopback. */
@RunWith(RobolectricTestRunner::class)
class ChatEngineTest {

    private val context = RuntimeEnvironment.getApplication()
    private lateinit var scope: CoroutineScope
    private lateinit var engine: ChatEngine

    private fun startEngine() {
        scope = CoroutineScope(SupervisorJob())
        engine = ChatEngine(context, IdentityStore(context), ChatStore(context), DiscoveryStore(context))
        engine.start(scope)
        TestPeer.awaitEngine(bound = true)
        // Runs blocking so the nickname is set before any test body starts. In MainActivityTest,
        // an engine with a blank name answers no hellos.
        runBlocking { engine.setName("Alice") }
    }

    @Before
    fun start() = startEngine()

    @After
    fun stop() {
        engine.stop()
        scope.cancel()
        TestPeer.awaitEngine(bound = false)
    }

    @Test
    fun silentPeerExpiresAfterFifteenSeconds() {
        TestPeer().use { peer ->
            peer.send(Packet.TYPE_HELLO)
            eventually { engine.peerList.value.isNotEmpty() }
            // After 13 s the peer must still be listed, so expiry does not come early. The
            // following eventually allows 5 more seconds, which puts expiry somewhere between 13 s
            // and about 18 s after the hello.
            Thread.sleep(13_000)
            assertEquals(listOf(peer.id), engine.peerList.value.map { it.id })
            eventually { engine.peerList.value.isEmpty() }
        }
    }

    @Test
    fun rememberedPeerIsSweptAtTheNextStart() {
        // 127.0.0.1 is our own address, which a sweep skips: this peer sits on 127.0.0.2.
        TestPeer(address = "127.0.0.2").use { peer ->
            peer.send(Packet.TYPE_HELLO)
            // The ack shows the engine handled the hello before it is stopped.
            peer.receive(Packet.TYPE_HELLO_ACK)
            stop()
            // A new engine over the same app files: after the peer's one hello, all it knows of
            // the peer comes from what the previous run left behind.
            startEngine()
            // The peer sends nothing after restart, so a hello carrying the nickname can only come
            // from the startup sweep.
            assertEquals("Alice", peer.receive(Packet.TYPE_HELLO)?.name)
        }
    }

    @Test
    fun aPeerWithNoRouteBackIsKeptAndAChatToItFailsWithAnError() {
        val errors = Collections.synchronizedList(mutableListOf<String>())
        // Started undispatched, so the collector is subscribed before the send below can emit its
        // error.
        scope.launch(Dispatchers.IO, start = CoroutineStart.UNDISPATCHED) { engine.errors.collect { errors += it } }
        // Our packets to 127.0.0.5 find no route: the local table's rule moves behind one that says so.
        val unreachable = arrayOf("to", "127.0.0.5", "ipproto", "udp", "sport", "${Packet.PORT}", "unreachable")
        // Linux consults routing rules in ascending pref order. Moving the local-table lookup from
        // 0 to 10 lets the rule at 5 match first.
        ip("rule", "add", "pref", "10", "lookup", "local"); ip("rule", "del", "pref", "0")
        ip("rule", "add", "pref", "5", *unreachable)
        try {
            TestPeer(address = "127.0.0.5").use { lost ->
                TestPeer(name = "Carol").use { peer ->
                    lost.send(Packet.TYPE_HELLO)
                    peer.send(Packet.TYPE_HELLO)
                    eventually { engine.peerList.value.map { it.id }.toSet() == setOf(lost.id, peer.id) }
                    // The peer stays in peerList, yet a direct send to it returns false.
                    assertFalse(runBlocking { engine.sendChat(lost.id, "hi") })
                    eventually { errors.any { it.startsWith("Could not send") } }
                }
            }
        } finally {
            // Removes the unreachable rule even when an assertion above failed, so later tests can
            // route to 127.0.0.5.
            ip("rule", "del", "pref", "5", *unreachable)
        }
    }

    /**
     * Runs the ip tool with its output shown and waits for it. The exit code is returned, and no
     * caller checks it.
     */
    private fun ip(vararg args: String) = ProcessBuilder("ip", *args).inheritIO().start().waitFor()

    @Test
    fun chatForAnotherIdIsIgnoredAndARepeatedMessageIsStoredOnce() {
        val me = engine.identity.value.id
        TestPeer().use { peer ->
            peer.send(Packet.TYPE_CHAT, to = "someone-else", text = "not for us")
            // Two packets with the same msgId, which history must hold once.
            peer.send(Packet.TYPE_CHAT, to = me, text = "twice", msgId = "m1")
            peer.send(Packet.TYPE_CHAT, to = me, text = "twice", msgId = "m1")
            peer.send(Packet.TYPE_CHAT, to = me, text = "last")
            // The check waits for the last packet, sent after the others, before it looks at the
            // earlier ones.
            eventually { engine.history(peer.id).any { it.text == "last" } }
            // Sorted so the result does not depend on arrival order. The expected list has no "not
            // for us" and a single "twice".
            assertEquals(listOf("last", "twice"), engine.history(peer.id).map { it.text }.sorted())
        }
    }

    @Test
    fun emptyAndOverlongTextIsRefused() {
        val errors = Collections.synchronizedList(mutableListOf<String>())
        scope.launch(Dispatchers.IO, start = CoroutineStart.UNDISPATCHED) { engine.errors.collect { errors += it } }
        runBlocking {
            // Text made only of spaces counts as empty.
            assertFalse(engine.sendGroup("   "))
            assertFalse(engine.sendGroup("x".repeat(Packet.MAX_TEXT + 1)))
            // Exactly MAX_TEXT characters is accepted, so the limit is inclusive.
            assertTrue(engine.sendGroup("x".repeat(Packet.MAX_TEXT)))
        }
        eventually { errors.containsAll(listOf("The message is empty", "The message is too long")) }
        // Only the accepted message was stored, identified here by its length.
        assertEquals(listOf(Packet.MAX_TEXT), engine.history(ChatStore.LOBBY).map { it.text.length })
    }
}
