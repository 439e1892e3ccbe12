/*
 * Gives tests a fake peer: a DatagramSocket bound to a chosen loopback address and port, where
 * port 0 picks a free one. It sends Packet datagrams to the engine's port on the loopback address
 * and filters the replies by type. The file also holds eventually, the polling helper the other
 * tests and awaitEngine rely on.
 */
package com.jalvovo.app

import com.jalvovo.app.net.Packet
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.util.UUID

/** A peer that speaks the protocol with Packet from a DatagramSocket on loopback. */
class TestPeer(
    val name: String = "Bob",
    address: String = "127.0.0.1",
    port: Int = 0,
    val id: String = UUID.randomUUID().toString(),
) : AutoCloseable {
    val socket = DatagramSocket(null).apply {
        // reuseAddress must be set before binding, which is why the socket is created unbound.
        reuseAddress = true
        bind(InetSocketAddress(InetAddress.getByName(address), port))
    }

    fun send(type: String, to: String = Packet.LOBBY_ID, text: String = "", msgId: String = UUID.randomUUID().toString()) {
        // ts is in seconds.
        val data = Packet(type = type, id = id, name = name, msgId = msgId, to = to, text = text, ts = System.currentTimeMillis() / 1000).encode()
        socket.send(DatagramPacket(data, data.size, InetAddress.getLoopbackAddress(), Packet.PORT))
    }

    /** The first packet of [type] that arrives within [ms], or null. */
    fun receive(type: String, ms: Long = 3000): Packet? {
        val deadline = System.currentTimeMillis() + ms
        val buf = ByteArray(Packet.MAX_PACKET)
        while (true) {
            val left = deadline - System.currentTimeMillis()
            if (left <= 0) return null
            // Each round waits only for the time that is left, so the whole call stays within ms
            // even while packets of other types keep arriving.
            socket.soTimeout = left.toInt()
            val dg = DatagramPacket(buf, buf.size)
            try { socket.receive(dg) } catch (_: SocketTimeoutException) { return null }
            val p = Packet.decode(dg.data, dg.length)
            // Packets that cannot be decoded, or are of another type, are dropped and the wait
            // goes on.
            if (p?.type == type) return p
        }
    }

    override fun close() = socket.close()

    companion object {
        /**
         * Waits until a socket is bound to the engine's port on every address ([bound]) or none is,
         * so that peers speak only to a listening engine, and the next engine binds the port alone.
         * It reads /proc/net/udp*, so as not to compete for the port.
         */
        fun awaitEngine(bound: Boolean) = eventually {
            listOf("/proc/net/udp", "/proc/net/udp6").flatMap { File(it).readLines().drop(1) }.any {
                // Column 1 is local_address, written as hex IP:PORT. An IP of all zero digits is
                // the wildcard bind, and the port is compared as four uppercase hex digits.
                val local = it.trim().split(Regex("\\s+"))[1]
                local.substringBefore(':').all { c -> c == '0' } && local.endsWith(":%04X".format(Packet.PORT))
            } == bound
        }
    }
}

/** Polls [condition] until it holds; fails after [ms]. */
fun eventually(ms: Long = 5000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + ms
    while (!condition()) {
        // check throws IllegalStateException with this message once the deadline has passed.
        check(System.currentTimeMillis() < deadline) { "condition not met within $ms ms" }
        Thread.sleep(50)
    }
}
