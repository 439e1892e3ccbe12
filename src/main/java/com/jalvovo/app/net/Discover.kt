package com.jalvovo.app.net

import android.util.Log
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface

/**
 * Stateless IPv4/CIDR discovery helpers: subnet parsing, unicast sweep targets and remembered-peer persistence.
 */
object Discover {
    private const val TAG = "SimpleChat"
    const val MIN_PREFIX = 24
    const val MAX_PREFIX = 30

    /** Parsed extra routed subnets, or the first invalid entry if the input is malformed. */
    fun parseExtraNets(raw: String): Pair<List<Cidr>, String?> {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return emptyList<Cidr>() to null
        val out = mutableListOf<Cidr>()
        for (part in trimmed.split(',')) {
            val item = part.trim()
            if (item.isEmpty()) continue
            val cidr = parseCidr(item) ?: return emptyList<Cidr>() to item
            out.add(cidr)
        }
        return out to null
    }

    fun parseCidr(text: String): Cidr? = try {
        val parts = text.split('/')
        if (parts.size != 2) null
        else {
            val addr = InetAddress.getByName(parts[0]) as? Inet4Address ?: return null
            val prefix = parts[1].toIntOrNull() ?: return null
            // The prefix range caps a subnet at 256 addresses: /24 gives 254 hosts and /30 gives
            // 2.
            if (prefix !in MIN_PREFIX..MAX_PREFIX) null
            else {
                val mask = prefixMask(prefix)
                Cidr(ipv4ToInt(addr) and mask, prefix)
            }
        }
    } catch (_: Exception) {
        null
    }

    /** Our own interface addresses so a sweep can skip probing this device. */
    fun localIPv4Ints(): Set<Int> {
        val out = mutableSetOf<Int>()
        // No up or loopback filter here, so loopback and down interfaces are included. A null
        // interface list gives an empty set.
        for (iface in NetworkInterface.getNetworkInterfaces() ?: return out) {
            for (addr in iface.inetAddresses) {
                if (addr is Inet4Address) out.add(ipv4ToInt(addr))
            }
        }
        return out
    }

    /**
     * Destinations for the UDP broadcast path: the limited broadcast `255.255.255.255` plus the directed
     * broadcast of each up, non-loopback interface. When an interface reports no broadcast address, it is
     * derived from the interface prefix. If `getNetworkInterfaces()` throws we keep the limited broadcast alone.
     */
    fun directedBroadcasts(): List<InetAddress> {
        // Insertion order keeps the limited broadcast first. The set drops broadcasts shared by
        // several interfaces.
        val out = LinkedHashSet<InetAddress>()
        out.add(InetAddress.getByName("255.255.255.255"))
        try {
            for (iface in NetworkInterface.getNetworkInterfaces() ?: return out.toList()) {
                if (!iface.isUp || iface.isLoopback) continue
                for (ia in iface.interfaceAddresses) {
                    val ip = ia.address as? Inet4Address ?: continue
                    val prefix = ia.networkPrefixLength.toInt()
                    val bcast = ia.broadcast
                    if (bcast != null) {
                        out.add(bcast)
                    } else if (prefix in 1..MAX_PREFIX) {
                        val mask = prefixMask(prefix)
                        val net = ipv4ToInt(ip) and mask
                        val bcastInt = net or mask.inv()
                        out.add(intToInet(bcastInt))
                    }
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "udp.ifaces: ${e.message}")
        }
        return out.toList()
    }

    /**
     * Targets for the unicast sweep: every host in the subnets of our own interfaces, plus the extra
     * subnets and remembered peer addresses, deduplicated and without our own addresses.
     */
    fun sweepTargets(port: Int, extra: List<Cidr>, remembered: List<InetSocketAddress>): List<InetSocketAddress> {
        val skip = localIPv4Ints()
        val seen = LinkedHashSet<String>()
        val out = mutableListOf<InetSocketAddress>()
        fun add(ip: InetAddress, p: Int) {
            val v4 = ip as? Inet4Address ?: return
            val key = "${v4.hostAddress}:$p"
            // Dedup is by "ip:port", and the first occurrence wins. Subnet hosts come before
            // remembered peers, and a remembered peer on another port is still added.
            if (!seen.add(key)) return
            // This check still matters even though hosts() already filters, because remembered
            // addresses don't go through hosts().
            if (ipv4ToInt(v4) in skip) return
            out.add(InetSocketAddress(v4, p))
        }
        for (cidr in localSweepCidrs() + extra) {
            for (host in cidr.hosts(skip)) {
                add(host, port)
            }
        }
        for (r in remembered) add(r.address, r.port)
        return out
    }

    /**
     * The subnets of our up, non-loopback interfaces, derived from interface address + prefix length.
     * Only prefixes from `/24` to `/30` are kept.
     */
    fun localSweepCidrs(): List<Cidr> {
        val out = LinkedHashMap<String, Cidr>()
        try {
            for (iface in NetworkInterface.getNetworkInterfaces() ?: return emptyList()) {
                if (!iface.isUp || iface.isLoopback) continue
                for (ia in iface.interfaceAddresses) {
                    val ip = ia.address as? Inet4Address ?: continue
                    val prefix = ia.networkPrefixLength.toInt()
                    // Interfaces wider than /24, such as /16, are not swept, which keeps each
                    // sweep at no more than 254 hosts per subnet.
                    if (prefix !in MIN_PREFIX..MAX_PREFIX) continue
                    val mask = prefixMask(prefix)
                    val network = ipv4ToInt(ip) and mask
                    val cidr = Cidr(network, prefix)
                    // Keying by network/prefix collapses several addresses on the same subnet into
                    // one entry.
                    out[cidrKey(cidr)] = cidr
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "udp.sweep.ifaces: ${e.message}")
        }
        return out.values.toList()
    }

    /** Usable host addresses in a subnet, leaving out the addresses in [skip]. */
    fun Cidr.hosts(skip: Set<Int>): List<InetAddress> {
        val hostBits = 32 - prefix
        // With prefix 24..30, count is 4..256. For /24, the loop yields offsets 1..254.
        val count = 1 shl hostBits
        val out = ArrayList<InetAddress>(count.coerceAtMost(256))
        // network..broadcast exclusive; skip the network and broadcast slots entirely
        for (i in 1 until count - 1) {
            // The network's host bits are zero, so adding i stays inside the subnet.
            val ip = network + i
            if (ip in skip) continue
            out.add(intToInet(ip))
        }
        return out
    }

    /**
     * Entries are keyed by id, so a later duplicate replaces an earlier one. A missing port falls
     * back to Packet.PORT. If the JSON fails partway, the entries parsed so far are still
     * returned.
     */
    fun rememberedFromJson(raw: String): Map<String, RememberedPeer> {
        val out = mutableMapOf<String, RememberedPeer>()
        try {
            val arr = org.json.JSONArray(raw)
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val p = RememberedPeer(
                    id = o.optString("id"),
                    name = o.optString("name"),
                    ip = o.optString("ip"),
                    port = o.optInt("port", Packet.PORT),
                )
                if (p.id.isNotBlank() && p.ip.isNotBlank() && p.port > 0) {
                    out[p.id] = p
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "remember.parse: ${e.message}")
        }
        return out
    }

    fun rememberedToJson(peers: Map<String, RememberedPeer>): String {
        val arr = org.json.JSONArray()
        for (p in peers.values) {
            arr.put(
                org.json.JSONObject()
                    .put("id", p.id)
                    .put("name", p.name)
                    .put("ip", p.ip)
                    .put("port", p.port)
            )
        }
        return arr.toString()
    }

    fun rememberedSockets(peers: Map<String, RememberedPeer>, selfId: String): List<InetSocketAddress> {
        val out = mutableListOf<InetSocketAddress>()
        for (p in peers.values) {
            // Our own entry is left out so we never probe ourselves.
            if (p.id == selfId) continue
            try {
                // Any entry whose ip fails to resolve is dropped silently.
                val addr = InetAddress.getByName(p.ip)
                out.add(InetSocketAddress(addr, p.port))
            } catch (_: Exception) {
            }
        }
        return out
    }

    /** Big-endian integer value of an IPv4 address. */
    fun ipv4ToInt(addr: Inet4Address): Int {
        val b = addr.address
        // Masking with 0xFF undoes sign extension. Octet 192 is -64 as a signed byte.
        return ((b[0].toInt() and 0xFF) shl 24) or
            ((b[1].toInt() and 0xFF) shl 16) or
            ((b[2].toInt() and 0xFF) shl 8) or
            (b[3].toInt() and 0xFF)
    }

    /**
     * A shift by 32 would wrap to a shift by 0 (-1 shl 32 == -1), so /0 is special-cased. Example:
     * /24 gives -1 shl 8 = 0xFFFFFF00.
     */
    private fun prefixMask(prefix: Int): Int = if (prefix == 0) 0 else (-1 shl (32 - prefix))

    private fun intToInet(v: Int): InetAddress =
        InetAddress.getByAddress(
            byteArrayOf(
                (v ushr 24).toByte(), (v ushr 16).toByte(),
                (v ushr 8).toByte(), v.toByte(),
            )
        )

    private fun cidrKey(c: Cidr): String {
        val base = intToInet(c.network)
        return "${base.hostAddress}/${c.prefix}"
    }

}
