/*
 * Runs a serverless LAN chat over one UDP socket: start binds the port and launches a read loop
 * whose child coroutines send periodic hellos and expire silent peers. Incoming datagrams are
 * decoded and dispatched by type, which updates the shared peer map and persists chat rows. The
 * peer map, remembered-peer map and socket field are shared by the read, hello and expire
 * coroutines, the caller's thread and the stop thread. Results reach the UI through the identity,
 * peer, incoming and error flows. The order is start, then any sends, then stop; start after stop
 * begins a new session.
 */
package com.jalvovo.app.net

import android.content.Context
import android.net.wifi.WifiManager
import android.util.Log
import com.jalvovo.app.R
import com.jalvovo.app.data.ChatMessage
import com.jalvovo.app.data.ChatStore
import com.jalvovo.app.data.DiscoveryStore
import com.jalvovo.app.data.Identity
import com.jalvovo.app.data.IdentityStore
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The UDP protocol core: owns the single socket, peer table, multicast lock,
 * the three loops (read / hello / expire) and the lifecycle (start / stop).
 *
 * Announcements go to the directed subnet broadcasts plus a unicast hello
 * sweep (remembered peers and a user-set list of extra subnets in CIDR form).
 */
class ChatEngine @Throws(IOException::class) constructor(
    context: Context,
    private val identityStore: IdentityStore,
    private val chatStore: ChatStore,
    private val discoveryStore: DiscoveryStore,
) {
    /**
     * The application context stays valid for the engine's whole life, so getString and
     * getSystemService keep working after the caller's screen is gone.
     */
    private val app = context.applicationContext

    companion object {
        private const val TAG = "SimpleChat"
        private const val PORT = 36912
        private const val BROADCAST_TO = "*"
        /**
         * Hello every 5 s, expiry check every 1 s, and a peer is dropped after more than 15 s of
         * silence, which is about three missed hellos. For example, a peer last seen at t=0 is
         * removed on the first tick after 15000 ms, so between 15 and 16 s.
         */
        private const val HELLO_PERIOD_MS = 5000L
        private const val EXPIRE_TICK_MS = 1000L
        private const val PEER_TTL_MS = 15000L
        /**
         * Counted as String.length, in UTF-16 units, after trimming.
         */
        private const val MAX_TEXT = 2000
    }

    /**
     * Live roster keyed by sender id, filled by the read loop, iterated by the expire loop and
     * sendGroup. ConcurrentHashMap lets these run at once without ConcurrentModificationException.
     */
    private val peers = ConcurrentHashMap<String, Peer>()

    /** Persisted peers from past sightings, swept at the next startup. */
    private val remembered = ConcurrentHashMap<String, RememberedPeer>()

    /**
     * Set by the read job after bind and cleared by stop; null means not running, and sendRaw then
     * throws.
     */
    @Volatile private var socket: DatagramSocket? = null

    /** User-supplied subnets (CIDR) — always swept. Volatile: read on the IO
     *  dispatcher, written by applyExtraNets from the caller's thread. */
    @Volatile private var extraCidrs: List<Cidr> = emptyList()

    private var multicastLock: WifiManager.MulticastLock? = null

    private val _identity = MutableStateFlow(identityStore.load())
    val identity: StateFlow<Identity> = _identity

    private val _peers = MutableStateFlow<List<Peer>>(emptyList())
    val peerList: StateFlow<List<Peer>> = _peers

    /**
     * The buffer lets tryEmit succeed without suspending the read loop. If subscribers lag by more
     * than 64, tryEmit returns false and the message is stored but not emitted.
     */
    private val _incoming = MutableSharedFlow<ChatMessage>(extraBufferCapacity = 64)
    val incoming: SharedFlow<ChatMessage> = _incoming

    private val _errors = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val errors: SharedFlow<String> = _errors

    /**
     * Because applyExtraNets also saves, this rewrites the stored text unchanged; if the stored
     * text fails to parse, extraCidrs stays empty.
     */
    init {
        // Loaded before start() so the first sweep already covers cached peers.
        remembered.putAll(discoveryStore.loadRemembered())
        applyExtraNets(discoveryStore.extraNets())
    }

    /**
     * A non-null readJob marks the engine as started; stop nulls all three so start can run again.
     */
    private var readJob: Job? = null
    private var helloJob: Job? = null
    private var expireJob: Job? = null

    /** One hello round on demand. */
    suspend fun probe() = sendHello()

    /** The saved extra-subnet list, as typed. */
    fun extraNetsText(): String = discoveryStore.extraNets()

    /**
     * Parse and apply a typed extra-subnet list: update the live sweep set
     * immediately (for the next discovery round) and persist it. Returns the
     * parser's error message (nothing changed) on bad input, else null.
     */
    fun applyExtraNets(raw: String): String? {
        // Nothing is saved or applied on a parse error, so the live set and the stored text always
        // agree.
        val (cidrs, err) = Discover.parseExtraNets(raw)
        if (err != null) return err
        extraCidrs = cidrs
        discoveryStore.saveExtraNets(raw)
        Log.i(TAG, "discover.extraNets=${cidrs.size}")
        return null
    }

    /**
     * Bind the socket, enable Wi-Fi multicast, start the read/hello/expire
     * loops, and send one immediate hello.
     */
    fun start(scope: CoroutineScope) {
        // readJob is assigned before the launched body runs, so a second call made right away also
        // returns here.
        if (readJob != null) return

        // The hello and expire jobs are launched inside this coroutine, so they are its children
        // and are cancelled with it.
        readJob = scope.launch(Dispatchers.IO) {
            val sock = try {
                // The socket is created unbound so reuseAddress can be set before bind. The 1 s
                // timeout makes receive return regularly, so the read loop rechecks the socket
                // field.
                DatagramSocket(null).apply {
                    reuseAddress = true
                    broadcast = true
                    soTimeout = 1000
                    bind(InetSocketAddress(PORT))
                }
            } catch (e: Exception) {
                Log.e(TAG, "udp.listen: ${e.message}")
                emitError(app.getString(R.string.err_listen, PORT, e.message ?: ""))
                // On bind failure the error is reported and no loop, lock or hello is started.
                return@launch
            }
            // Published before the hello and expire jobs start, since every send goes through this
            // field.
            socket = sock
            Log.i(TAG, "udp.listen: bound :$PORT")
            acquireMulticastLock()
            helloJob = launch { helloLoop() }
            expireJob = launch { expireLoop() }
            // An immediate hello makes us visible at once rather than after the first 5 s delay.
            sendHello()
            readLoop()
        }
    }

    /**
     * Best-effort "bye" so peers drop us promptly, then close the socket.
     */
    fun stop() {
        // Captured before the fields are cleared so the stop thread still has them. Clearing
        // socket makes readLoop exit and later sends throw.
        val self = _identity.value
        val sock = socket
        val lock = multicastLock
        multicastLock = null
        helloJob?.cancel(); expireJob?.cancel(); readJob?.cancel()
        helloJob = null; expireJob = null; readJob = null; socket = null

        // Best-effort "bye" on a short-lived thread, then close the socket and
        // release the multicast lock.
        Thread({
            try {
                // Only a named client says bye, matching sendHello, which never announces an
                // unnamed one.
                if (self.name.isNotBlank() && sock != null && !sock.isClosed) {
                    val pkt = Packet(
                        type = "bye", id = self.id, name = self.name,
                        msgId = UUID.randomUUID().toString(),
                        to = BROADCAST_TO, text = "", ts = nowSecs(),
                    )
                    // sendOnSock takes the captured socket, because sendRaw would throw once the
                    // socket field is null.
                    sendOnSock(sock, pkt.encode(), announceTargets())
                }
            } finally {
                try { sock?.close() } catch (e: Exception) { Log.e(TAG, "udp.close: ${e.message}") }
                // Checking isHeld avoids releasing a lock that was never acquired or was already
                // released.
                lock?.let { if (it.isHeld) it.release() }
                Log.i(TAG, "engine.stop")
            }
        }, "simplechat-stop").start()
    }

    /** Trim a new nickname, persist it, re-announce. No-op + error if blank. */
    suspend fun setName(name: String) = withContext(Dispatchers.IO) {
        // The name is saved first, then published, then announced, so peers see the new name in
        // this hello and their touchPeer counts it as a rename.
        val trimmed = name.trim()
        if (trimmed.isEmpty()) {
            emitError(app.getString(R.string.err_empty_nickname))
            return@withContext
        }
        val next = _identity.value.copy(name = trimmed)
        identityStore.save(next)
        _identity.value = next
        sendHello()
    }

    /** Deliver a direct message; false + error if the peer is offline, the text is invalid or the send fails. */
    suspend fun sendChat(peerId: String, text: String): Boolean = withContext(Dispatchers.IO) {
        val trimmed = text.trim()
        if (!checkText(trimmed)) return@withContext false
        val peer = peers[peerId]
        if (peer == null) {
            emitError(app.getString(R.string.err_peer_offline))
            return@withContext false
        }
        val self = _identity.value
        val pkt = Packet(
            type = "chat", id = self.id, name = self.name,
            msgId = UUID.randomUUID().toString(),
            to = peerId, text = trimmed, ts = nowSecs(),
        )
        try {
            sendUnicast(pkt, peer.host, peer.port)
        } catch (e: Exception) {
            emitError(app.getString(R.string.err_broadcast, e.message ?: ""))
            return@withContext false
        }
        // The result is the store's insert outcome for the new row.
        recordOutgoing(pkt, peerId)
    }

    /**
     * Deliver a group message: the directed subnet broadcasts, plus a unicast
     * to every currently-known peer.
     */
    suspend fun sendGroup(text: String): Boolean = withContext(Dispatchers.IO) {
        val trimmed = text.trim()
        if (!checkText(trimmed)) return@withContext false
        val self = _identity.value
        val pkt = Packet(
            type = "group", id = self.id, name = self.name,
            msgId = UUID.randomUUID().toString(),
            to = BROADCAST_TO, text = trimmed, ts = nowSecs(),
        )
        // A peer can receive the same packet twice, by broadcast and by unicast. The receiver's
        // store-newness check in recordIncoming stops the duplicate from being emitted.
        sendBroadcast(pkt)
        for (peer in peers.values) {
            try {
                sendUnicast(pkt, peer.host, peer.port)
            } catch (e: Exception) {
                // Per-peer failures are only logged; a user-facing error comes only from
                // sendBroadcast when every broadcast target fails.
                Log.w(TAG, "udp.group ${peer.host}: ${e.message}")
            }
        }
        recordOutgoing(pkt, BROADCAST_TO)
    }

    /** Persisted messages for a conversation. */
    fun history(convId: String): List<ChatMessage> = chatStore.history(convId)

    // ----- read loop -----

    private suspend fun readLoop() {
        // One byte beyond Packet.MAX_PACKET, so an oversized datagram arrives with length
        // MAX_PACKET+1 instead of seeming to fit exactly.
        val buf = ByteArray(Packet.MAX_PACKET + 1)
        while (true) {
            val sock = socket ?: break
            // A new DatagramPacket each time resets the length to buf.size, because receive
            // shrinks it to the last datagram's size. Reusing buf is fine because each packet is
            // handled before the next receive.
            val dg = DatagramPacket(buf, buf.size)
            try {
                sock.receive(dg)
            } catch (e: SocketTimeoutException) {
                continue
            } catch (e: SocketException) {
                break // socket closed by stop() / OS
            } catch (e: Exception) {
                Log.e(TAG, "udp.read: ${e.message}")
                continue
            }
            // Passing dg.length keeps stale bytes from an earlier, longer datagram out of
            // decoding.
            val pkt = Packet.decode(dg.data, dg.length)
            if (pkt == null) {
                Log.w(TAG, "udp.read.decode from ${dg.address}:${dg.port}")
                continue
            }
            // Packets are handled one at a time on this coroutine, in arrival order.
            handlePacket(pkt, dg.address, dg.port)
        }
    }

    // ----- hello loop -----

    private suspend fun helloLoop() {
        while (true) {
            // The delay comes first because start has already sent the first hello.
            delay(HELLO_PERIOD_MS)
            sendHello()
        }
    }

    // ----- expire loop -----

    private suspend fun expireLoop() {
        while (true) {
            delay(EXPIRE_TICK_MS)
            val now = System.currentTimeMillis()
            var changed = false
            val iter = peers.entries.iterator()
            while (iter.hasNext()) {
                val e = iter.next()
                // Iterator removal is safe on a ConcurrentHashMap while the read loop keeps
                // inserting.
                if (now - e.value.lastSeen > PEER_TTL_MS) {
                    Log.i(TAG, "engine.peer.timeout: ${e.key} ${e.value.name}")
                    iter.remove()
                    changed = true
                }
            }
            if (changed) publishPeers()
        }
    }

    // ----- packet handling -----

    private suspend fun handlePacket(pkt: Packet, from: InetAddress, port: Int) {
        val self = _identity.value
        // Broadcasts also reach our own socket, so packets carrying our id are ignored.
        if (pkt.id == self.id) return // self-echo

        when (pkt.type) {
            // Presence heartbeat: track the sender and, only if we have a
            // nickname, answer with a unicast hello_ack.
            "hello" -> {
                // The sender is tracked even while we have no name; only the reply depends on
                // having one.
                val changed = touchPeer(pkt, from, port)
                val ack = Packet(
                    type = "hello_ack", id = self.id,
                    name = self.name.ifBlank { "unknown" },
                    msgId = UUID.randomUUID().toString(),
                    to = pkt.id, text = "", ts = nowSecs(),
                )
                if (self.name.isNotBlank()) {
                    try {
                        sendUnicast(ack, from, port)
                    } catch (e: Exception) {
                        Log.w(TAG, "udp.ack $from: ${e.message}")
                    }
                }
                if (changed) publishPeers()
            }
            "hello_ack" -> {
                // A hello_ack is unicast to one asker, so stray acks addressed to others are
                // ignored.
                if (pkt.to != self.id) return // not addressed to us
                if (touchPeer(pkt, from, port)) publishPeers()
            }
            "group" -> recordIncoming(pkt, BROADCAST_TO)
            "chat" -> {
                if (pkt.to != self.id) return
                // A direct message is filed under the sender's id, just as sendChat files it under
                // the peer's id, so each side keys the conversation by the other party.
                recordIncoming(pkt, pkt.id)
            }
            "bye" -> {
                // Departure: drop the peer at once instead of waiting for the
                // liveness timeout.
                if (peers.remove(pkt.id) != null) {
                    Log.i(TAG, "engine.peer.bye: ${pkt.id} ${pkt.name}")
                    publishPeers()
                }
            }
            else -> Unit // unknown type: drop
        }
    }

    /** Track the sender from a hello/hello_ack; returns true if roster changed. */
    private fun touchPeer(pkt: Packet, from: InetAddress, newPort: Int): Boolean {
        val old = peers[pkt.id]
        // Every hello refreshes lastSeen, which keeps the peer alive in expireLoop.
        peers[pkt.id] = Peer(pkt.id, pkt.name, from, newPort, System.currentTimeMillis())

        // Remember a newly-known, re-addressed or renamed peer, so
        // steady-state heartbeats never touch disk.
        val moved = old == null || old.host.hostAddress != from.hostAddress || old.port != newPort
        // Only joins, moves and renames are saved. A new port with the same name is saved, but the
        // method returns false and the roster is not republished.
        if (old == null || moved || old.name != pkt.name) {
            rememberPeer(
                id = pkt.id,
                name = pkt.name,
                ip = from.hostAddress ?: from.hostName,
                port = newPort,
            )
        }
        var rosterChanged = false
        if (old == null) {
            Log.i(TAG, "engine.peer.join: ${pkt.id} ${pkt.name} $from:$newPort")
            rosterChanged = true
        } else if (old.name != pkt.name) {
            rosterChanged = true
        }
        return rosterChanged
    }

    // ----- send primitives -----

    /**
     * Presence heartbeat: announce ourselves to every announce target.
     */
    private suspend fun sendHello() {
        val self = _identity.value
        // Also the reason unnamed clients answer no hello: both paths check the name.
        if (self.name.isBlank()) return // empty client is invisible: no hello until a nick exists
        val pkt = Packet(
            type = "hello", id = self.id, name = self.name,
            msgId = UUID.randomUUID().toString(), to = BROADCAST_TO, text = "", ts = nowSecs(),
        )
        sendAnnounce(pkt)
    }

    /** Send an announcement (hello) to the full announce target list. */
    private fun sendAnnounce(pkt: Packet) = sendToTargets(pkt.encode(), announceTargets())

    /**
     * Directed broadcasts, then the sweep targets (remembered peers + user-added
     * `extraCidrs`), deduplicated by address:port in that order.
     */
    private fun announceTargets(): List<InetSocketAddress> {
        val self = _identity.value
        // Directed broadcasts come first, so they win a tie with any sweep target.
        val dirs = Discover.directedBroadcasts().map { InetSocketAddress(it, PORT) }
        val unis = Discover.sweepTargets(
            PORT, extraCidrs, Discover.rememberedSockets(remembered, self.id),
        )
        val seen = LinkedHashSet<String>()
        val out = ArrayList<InetSocketAddress>()
        // Keys are address:port strings. If the same host and port comes from both a remembered
        // peer and an extra CIDR, only its first occurrence is sent.
        for (t in (dirs + unis)) {
            val key = "${t.address.hostAddress}:${t.port}"
            if (seen.add(key)) out.add(t)
        }
        return out
    }

    /** Send to the directed subnet broadcasts only. */
    private fun sendBroadcast(pkt: Packet) =
        sendToTargets(pkt.encode(), Discover.directedBroadcasts().map { InetSocketAddress(it, PORT) })

    /**
     * Send to a target list. Counts successes: only if every target failed do we
     * raise the "broadcast error" the user sees; single failures are just logged.
     */
    private fun sendToTargets(data: ByteArray, targets: List<InetSocketAddress>) {
        // With three targets and two failures, sent is 1 and nothing is reported. If all fail, the
        // last exception's message is shown. An empty target list sends nothing and reports
        // nothing.
        var sent = 0
        var lastErr: Exception? = null
        for (t in targets) {
            try {
                sendRaw(data, t.address, t.port)
                sent++
            } catch (e: Exception) {
                lastErr = e
                Log.w(TAG, "udp.send ${t.address}:${t.port}: ${e.message}")
            }
        }
        if (sent == 0 && lastErr != null) {
            emitError(app.getString(R.string.err_broadcast, lastErr.message ?: ""))
        }
    }

    private fun sendOnSock(sock: DatagramSocket, data: ByteArray, targets: List<InetSocketAddress>) {
        for (t in targets) {
            try {
                sock.send(DatagramPacket(data, data.size, t.address, t.port))
            } catch (e: Exception) {
                Log.w(TAG, "engine.bye ${t.address}: ${e.message}")
            }
        }
    }

    /** Remember a peer's last address (persisted). */
    private fun rememberPeer(id: String, name: String, ip: String, port: Int) {
        // The whole map is saved on every change, which is why touchPeer calls this only on join,
        // move or rename.
        remembered[id] = RememberedPeer(id, name, ip, port)
        discoveryStore.saveRemembered(remembered)
    }

    private fun sendUnicast(pkt: Packet, host: InetAddress, port: Int) =
        sendRaw(pkt.encode(), host, port)

    private fun sendRaw(data: ByteArray, host: InetAddress, port: Int) {
        // sendChat catches this and reports err_broadcast; sendToTargets counts it as a failed
        // target.
        val sock = socket ?: throw IllegalStateException("socket closed")
        sock.send(DatagramPacket(data, data.size, host, port))
    }

    // ----- persistence -----

    /** Persist + emit a message this device just sent; returns true if it is
     *  new (so the UI appends it). The row is stored with outgoing=true. */
    private fun recordOutgoing(pkt: Packet, convId: String): Boolean {
        val msg = ChatMessage(
            msgId = pkt.msgId, convId = convId, senderId = pkt.id, senderName = pkt.name,
            text = pkt.text, ts = pkt.ts, outgoing = true,
        )
        // Only a row the store accepts is emitted, so the UI never appends a message twice.
        val ok = chatStore.insert(msg)
        if (ok) _incoming.tryEmit(msg)
        return ok
    }

    /** Persist a received message and emit it only if the store reports it as
     *  new; an already-seen message is dropped silently. */
    private fun recordIncoming(pkt: Packet, convId: String) {
        val msg = ChatMessage(
            msgId = pkt.msgId, convId = convId, senderId = pkt.id, senderName = pkt.name,
            text = pkt.text, ts = pkt.ts, outgoing = false,
        )
        if (chatStore.insert(msg)) _incoming.tryEmit(msg)
    }

    // ----- helpers -----

    private fun publishPeers() {
        // A fresh snapshot sorted case-insensitively by name, so "alice" and "Bob" sort as a, b.
        _peers.value = peers.values.sortedBy { it.name.lowercase() }
    }

    /**
     * Shared outgoing-text gate for [sendChat] and [sendGroup]: non-empty and
     * within [MAX_TEXT]. Emits the localised error and returns false
     * on violation.
     */
    private fun checkText(trimmed: String): Boolean {
        // The check runs on trimmed text, so whitespace-only input counts as empty.
        if (trimmed.isEmpty()) {
            emitError(app.getString(R.string.err_empty_message)); return false
        }
        if (trimmed.length > MAX_TEXT) {
            emitError(app.getString(R.string.err_message_too_long)); return false
        }
        return true
    }

    private fun emitError(msg: String) {
        Log.e(TAG, msg)
        // tryEmit drops the message if the 8-slot buffer is full; the log line still records it.
        _errors.tryEmit(msg)
    }

    private fun acquireMulticastLock() {
        try {
            @Suppress("DEPRECATION")
            val wm = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val lock = wm.createMulticastLock("simplechat")
            // Not reference-counted, so the single release in stop frees it however many times
            // acquire ran.
            lock.setReferenceCounted(false)
            lock.acquire()
            multicastLock = lock
            Log.i(TAG, "wifi.multicast: acquired")
        } catch (e: Exception) {
            // Failure is only logged; the engine keeps running without the lock.
            Log.e(TAG, "wifi.multicast: ${e.message}")
        }
    }

    /**
     * Packet timestamps are whole Unix seconds.
     */
    private fun nowSecs(): Long = System.currentTimeMillis() / 1000
}
