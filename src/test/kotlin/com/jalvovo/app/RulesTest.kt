/*
 * Unit-checks the rules the engine and screens rest on, without a running engine. It covers Packet
 * validation and decoding, parsing of extra subnets and their host lists, the JSON for remembered
 * peers, ChatStore's history limit and duplicate rule, IdentityStore's recovery from a corrupt
 * file, and ThemeStore's fallback. Each check builds stores over the Robolectric application's
 * files and preferences.
 */
package com.jalvovo.app

import com.jalvovo.app.data.ChatMessage
import com.jalvovo.app.data.ChatStore
import com.jalvovo.app.data.IdentityStore
import com.jalvovo.app.data.ThemeMode
import com.jalvovo.app.data.ThemeStore
import com.jalvovo.app.net.Cidr
import com.jalvovo.app.net.Discover
import com.jalvovo.app.net.Discover.hosts
import com.jalvovo.app.net.Packet
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules that the jobs rest on: the wire format, subnet parsing, the stores. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {

    private val context = RuntimeEnvironment.getApplication()

    /**
     * A fixed timestamp and msgId keep packets equal through an encode and decode round trip.
     */
    private fun packet(type: String = Packet.TYPE_CHAT, to: String = "peer-id", text: String = "hi") =
        Packet(type = type, id = "me", name = "Alice", msgId = "m1", to = to, text = text, ts = 1_700_000_000L)

    @Test
    fun packetValidateNamesWhatIsWrong() {
        assertNull(packet().validate())
        // A hello_ack with empty text is still valid.
        assertNull(packet(Packet.TYPE_HELLO_ACK, text = "").validate())
        // Each copy breaks a single field, so validate's message names that one rule.
        assertEquals("unsupported version 2", packet().copy(v = 2).validate())
        assertEquals("missing id/name/msg_id", packet().copy(name = " ").validate())
        assertEquals("invalid timestamp", packet().copy(ts = 0).validate())
        assertEquals("text too long", packet(text = "x".repeat(Packet.MAX_TEXT + 1)).validate())
        // A hello must be sent to "*".
        assertEquals("type hello requires to=*", packet(Packet.TYPE_HELLO, to = "peer-id").validate())
        // Group text of only spaces counts as empty.
        assertEquals("empty chat text", packet(Packet.TYPE_GROUP, to = "*", text = " ").validate())
        // A direct chat must name a device id, not "*".
        assertEquals("type chat requires a device id in to", packet(to = "*").validate())
        assertEquals("empty chat text", packet(text = "").validate())
        assertEquals("unknown type file", packet("file").validate())
    }

    @Test
    fun packetDecodeReadsOnlyTheDatagramAndDropsBadOnes() {
        val wire = packet().encode()
        // decode reads only the first length bytes, so trailing bytes in the buffer are ignored.
        assertEquals(packet(), Packet.decode(wire + "junk".toByteArray(), wire.size))
        // A datagram that is one byte short fails to decode.
        assertNull(Packet.decode(wire, wire.size - 1))
        // Anything longer than MAX_PACKET is refused on size alone.
        assertNull(Packet.decode(ByteArray(Packet.MAX_PACKET + 1), Packet.MAX_PACKET + 1))
        // A packet that fails validate (a chat to "*") also decodes to null.
        assertNull(Packet.decode(packet(to = "*").encode(), packet(to = "*").encode().size))
    }

    @Test
    fun extraNetsParseToMaskedSubnetsOrNameTheBadEntry() {
        val (nets, err) = Discover.parseExtraNets(" 10.0.5.77/24, ,10.0.6.9/30 ")
        assertNull(err)
        assertEquals(listOf(Discover.parseCidr("10.0.5.0/24"), Discover.parseCidr("10.0.6.8/30")), nets)
        assertEquals(emptyList<Cidr>() to null, Discover.parseExtraNets("  "))
        // A single bad entry returns no subnets at all and names that entry.
        assertEquals(emptyList<Cidr>() to "10.0.0.0/16", Discover.parseExtraNets("10.0.5.0/24, 10.0.0.0/16"))
        // Refused inputs are a /31, a missing prefix, a prefix that is not a number and an IPv6
        // address. bad is passed as the message, so a failure names the input.
        for (bad in listOf("10.0.0.0/31", "10.0.0.0", "10.0.0.0/x", "::1/24")) assertNull(bad, Discover.parseCidr(bad))
    }

    @Test
    fun hostsLeaveOutNetworkBroadcastAndSkipped() {
        val net24 = Discover.parseCidr("10.0.5.0/24")!!
        // A /24 has 256 addresses. Leaving out the network and broadcast addresses gives 254.
        assertEquals(254, net24.hosts(emptySet()).size)
        val net30 = Discover.parseCidr("10.0.6.8/30")!!
        // In the /30 at .8, .8 is the network and .11 the broadcast, which leaves .9 and .10.
        assertEquals(listOf("10.0.6.9", "10.0.6.10"), net30.hosts(emptySet()).map { it.hostAddress })
        // The skip set holds addresses as numbers, like network. Here network + 1 is .9, so only
        // .10 remains.
        assertEquals(listOf("10.0.6.10"), net30.hosts(setOf(net30.network + 1)).map { it.hostAddress })
    }

    @Test
    fun rememberedPeersParseWithDefaultsAndDropInvalidEntries() {
        val peers = Discover.rememberedFromJson(
            """[{"id":"a","name":"A","ip":"127.0.0.2"},{"id":"","ip":"127.0.0.3"},{"id":"b","name":"B","ip":"127.0.0.4","port":5}]""",
        )
        // The entry with an empty id is dropped, and a missing port defaults to Packet.PORT.
        assertEquals(mapOf("a" to Packet.PORT, "b" to 5), peers.mapValues { it.value.port })
        // Writing the peers to JSON and reading them back gives an equal map.
        assertEquals(peers, Discover.rememberedFromJson(Discover.rememberedToJson(peers)))
        // JSON that cannot be parsed yields an empty map, not an exception.
        assertEquals(emptyMap<String, Any>(), Discover.rememberedFromJson("not json"))
    }

    @Test
    fun historyKeepsTheNewest300OldestFirstAndAMessageIdOnce() {
        val store = ChatStore(context)
        // 305 lobby messages with timestamps 1 to 305.
        for (i in 1..305) store.insert(ChatMessage("m$i", "*", "peer", "Bob", "text $i", i.toLong(), false))
        store.insert(ChatMessage("d1", "peer", "peer", "Bob", "direct", 1, false))
        // insert returns false for a msgId already stored, even when the text and timestamp
        // differ.
        assertFalse(store.insert(ChatMessage("m305", "*", "peer", "Bob", "again", 999, false)))
        val history = store.history("*")
        assertEquals(300, history.size)
        // The newest 300 are messages 6 to 305, returned oldest first.
        assertEquals("text 6" to "text 305", history.first().text to history.last().text)
        // Histories are kept per conversation, so the lobby's flood leaves the direct chat alone.
        assertEquals(listOf("direct"), store.history("peer").map { it.text })
    }

    @Test
    fun corruptIdentityFileGivesANewIdThatIsKept() {
        File(context.filesDir, "identity.json").writeText("{broken")
        val fresh = IdentityStore(context).load()
        assertEquals("", fresh.name)
        // The new identity was saved, since a second load returns the same one.
        assertEquals(fresh, IdentityStore(context).load())
        File(context.filesDir, "identity.json").writeText("""{"name":"no id"}""")
        // A file with no id gets a newly generated one.
        assertNotEquals(fresh.id, IdentityStore(context).load().id)
    }

    @Test
    fun themeModeLoadsBackAndUnknownTextLoadsSystem() {
        ThemeStore(context).save(ThemeMode.DARK)
        assertEquals(ThemeMode.DARK, ThemeStore(context).load())
        // Writes an unknown mode straight into the preferences. commit writes synchronously, so
        // the next load sees it.
        context.getSharedPreferences("settings", 0).edit().putString("theme", "purple").commit()
        assertEquals(ThemeMode.SYSTEM, ThemeStore(context).load())
    }
}
