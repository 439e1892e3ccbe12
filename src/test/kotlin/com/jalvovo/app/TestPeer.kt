package com.jalvovo.app

import com.jalvovo.app.net.Packet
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
        reuseAddress = true
        bind(InetSocketAddress(InetAddress.getByName(address), port))
    }

    fun send(type: String, to: String = Packet.LOBBY_ID, text: String = "", msgId: String = UUID.randomUUID().toString()) {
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
            socket.soTimeout = left.toInt()
            val dg = DatagramPacket(buf, buf.size)
            try { socket.receive(dg) } catch (_: SocketTimeoutException) { return null }
            val p = Packet.decode(dg.data, dg.length)
            if (p?.type == type) return p
        }
    }

    override fun close() = socket.close()

    companion object {
        /** Waits until the engine's socket is closed, so that the next engine binds the port alone. */
        fun awaitPortFree() {
            repeat(50) {
                try { DatagramSocket(Packet.PORT).close(); return } catch (_: Exception) { Thread.sleep(100) }
            }
            error("port ${Packet.PORT} still taken")
        }
    }
}
