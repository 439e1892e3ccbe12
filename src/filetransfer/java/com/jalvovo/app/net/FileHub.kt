/*
 * Serves locally held encrypted files to peers over TCP and fetches such files from peers. Callers
 * register a file under a transfer id with put. start then launches an accept loop on port 36913
 * and a sweeper that drops expired entries each minute. stop cancels both, closes the socket and
 * forgets every entry. Each accepted connection runs serve, which checks the four-byte magic and
 * the 16-byte id, then streams the file as length-prefixed sealed chunks. The static fetch sends
 * that same header and reads the chunks back, opening each with the id and chunk index before
 * hashing it and writing it to a temporary file.
 */
package com.jalvovo.app.net

import android.util.Log
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Direct encrypted file transfer hub. On this device it does double duty:
 *
 * * **Listener:** `ServerSocket(0.0.0.0:36913)` accepting peer fetches of our outbox —
 *   authorized by possession of the one-time `xfer` UUID, traffic encrypted with the per-transfer
 *   key.
 * * **Fetch client (stateless):** [fetch] dials the sender's `ip:port`, pulls the blob, and
 *   verifies `sha256`.
 */
class FileHub {

    /**
     * A registered outgoing file: its location, the key its chunks are sealed with, and the
     * wall-clock millisecond after which serve refuses it.
     */
    data class Slot(val path: File, val key: SecretKeySpec, val expireAt: Long)

    /**
     * Keyed by transfer id. It is concurrent because put, the serve coroutines and the expiry
     * sweeper reach it from different threads.
     */
    private val slots = ConcurrentHashMap<String, Slot>()

    /**
     * Volatile because start's IO coroutine assigns it while stop may read it and clear it from
     * another thread.
     */
    @Volatile
    private var server: ServerSocket? = null
    private var acceptJob: Job? = null
    private var expireJob: Job? = null

    /** Expose one of our encrypted blobs for the peer to fetch; by default for 15 minutes. */
    fun put(xfer: String, path: File, key: SecretKeySpec, ttlMs: Long = 900_000L) {
        // A repeated id replaces the earlier slot. Example: a ttlMs of 900000 registered at time T
        // expires at T+900000.
        slots[xfer] = Slot(path, key, System.currentTimeMillis() + ttlMs)
    }

    fun start(scope: CoroutineScope) {
        // This guard makes repeated start calls no-ops until stop clears the job.
        if (acceptJob != null) return
        acceptJob = scope.launch(Dispatchers.IO) {
            try {
                server = ServerSocket().apply {
                    reuseAddress = true
                    bind(InetSocketAddress(36913))
                    // The one-second accept timeout lets the loop recheck isActive, so
                    // cancellation is noticed within about a second.
                    soTimeout = 1000
                }
                Log.i(TAG, "file.listen: bound :36913")
            } catch (e: Exception) {
                Log.e(TAG, "file.listen: ${e.message}")
                return@launch
            }
            val s = server ?: return@launch
            while (isActive) {
                try {
                    val sock = s.accept()
                    // Each connection runs in its own child coroutine, so a slow transfer does not
                    // hold up further accepts.
                    launch { serve(sock) }
                } catch (_: SocketTimeoutException) {
                } catch (e: Exception) {
                    // Closing the socket from stop makes accept throw; once cancelled, the loop
                    // exits quietly instead of logging.
                    if (!isActive) break
                    Log.w(TAG, "file.accept: ${e.message}")
                }
            }
            // Cancelled with or without stop(): the port is freed here either way.
            try { s.close() } catch (_: Exception) {}
        }
        expireJob = scope.launch(Dispatchers.IO) {
            while (isActive) {
                // The sweep runs once per minute. serve also checks expiry itself, so a slot past
                // its time is refused even before it is swept.
                delay(60_000)
                val now = System.currentTimeMillis()
                slots.entries.removeIf { it.value.expireAt < now }
            }
        }
    }

    fun stop() {
        acceptJob?.cancel()
        expireJob?.cancel()
        acceptJob = null
        expireJob = null
        try { server?.close() } catch (_: Exception) {}
        server = null
        // Clearing the slots means ids registered before stop are unknown after a later start.
        slots.clear()
    }

    private fun serve(sock: Socket) {
        try {
            // The sixty-second read timeout bounds how long a silent peer can hold this coroutine.
            sock.soTimeout = 60_000
            val input = DataInputStream(sock.getInputStream())
            val magic = ByteArray(4).also { input.readFully(it) }
            if (magic.toString(Charsets.US_ASCII) != MAGIC) {
                Log.w(TAG, "file.handshake: bad magic")
                return
            }
            // Sixteen raw bytes are converted to the string form used as the slots key.
            val xfer = uuidFromBytes(ByteArray(16).also { input.readFully(it) })
            val slot = slots[xfer]
            // An unknown or expired id just closes the connection, and nothing is sent.
            if (slot == null || slot.expireAt < System.currentTimeMillis()) {
                Log.w(TAG, "file.serve: unknown xfer $xfer")
                return
            }
            writeEncrypted(sock, slot.path, slot.key, xfer)
        } catch (e: Exception) {
            Log.w(TAG, "file.serve: ${e.message}")
        } finally {
            // The socket is closed on every path, including bad magic and an unknown id.
            try { sock.close() } catch (_: Exception) {}
        }
    }

    companion object {
        const val MAGIC = "SC1F"
        /**
         * Plaintext bytes per sealed chunk; readEncrypted bounds incoming frame lengths by this
         * value.
         */
        const val CHUNK = 32768

        /**
         * Fetch a blob from the sender's listener: connect to `host:port`, name the `xfer`, decrypt
         * stream-wise to `dest` (via a `.part` file), and verify `sha256`. Blocking — call off the
         * main thread. Throws on any mismatch.
         */
        fun fetch(
            host: InetAddress,
            port: Int,
            xfer: String,
            dest: File,
            key: SecretKeySpec,
            size: Long,
            sha256: String,
        ) {
            // use closes the socket whether readEncrypted returns or throws.
            Socket().use { sock ->
                sock.connect(InetSocketAddress(host, port), 15_000)
                sock.soTimeout = 60_000
                DataOutputStream(sock.getOutputStream()).apply {
                    // The request is four magic bytes followed by the 16-byte id; the client sends
                    // nothing else.
                    write(MAGIC.toByteArray(Charsets.US_ASCII))
                    write(uuidToBytes(xfer))
                    flush()
                }
                readEncrypted(sock, dest, key, xfer, size, sha256)
            }
        }

        private fun writeEncrypted(sock: Socket, path: File, key: SecretKeySpec, xfer: String) {
            val output = DataOutputStream(sock.getOutputStream())
            FileInputStream(path).use { fis ->
                val buf = ByteArray(CHUNK)
                var index = 0
                while (true) {
                    val n = fis.read(buf)
                    if (n <= 0) break
                    sock.soTimeout = 60_000
                    // Each seal gets the id plus a running chunk index, and readEncrypted passes
                    // the identical string, so both sides must number chunks the same way from
                    // zero.
                    val wire = Box.sealBytes(key, buf.copyOf(n), "$xfer:$index")
                    // Each frame is a four-byte big-endian length followed by the sealed bytes. An
                    // empty file produces no frames at all.
                    output.writeInt(wire.size)
                    output.write(wire)
                    index++
                }
                // No end marker is written; the receiver stops once it has counted the expected
                // size.
                output.flush()
            }
        }

        private fun readEncrypted(
            sock: Socket,
            dest: File,
            key: SecretKeySpec,
            xfer: String,
            size: Long,
            sha256: String,
        ) {
            dest.parentFile?.mkdirs()
            // Data goes to dest.part first, so dest only appears after the size and hash checks
            // pass.
            val part = File("${dest.path}.part")
            val input = DataInputStream(sock.getInputStream())
            val digest = MessageDigest.getInstance("SHA-256")
            try {
                var got = 0L
                var index = 0
                part.outputStream().use { fos ->
                    while (got < size) {
                        sock.soTimeout = 60_000
                        val len = input.readInt()
                        // Sealed chunk: at most CHUNK bytes of payload plus 28 bytes of overhead.
                        check(len in 28..CHUNK + 28) { "bad chunk size $len" }
                        val buf = ByteArray(len).also { input.readFully(it) }
                        val plain = Box.openBytes(key, buf, "$xfer:$index")
                        fos.write(plain)
                        digest.update(plain)
                        got += plain.size
                        index++
                    }
                }
                // A final chunk that overshoots size leaves got larger than size and fails here.
                check(got == size) { "size mismatch" }
                // The digest is rendered as lowercase hex, two digits per byte. It is compared
                // with the expected value lowercased, so either case is accepted.
                val hex = digest.digest().joinToString("") { "%02x".format(it) }
                check(hex == sha256.lowercase()) { "sha256 mismatch" }
                // renameTo can fail, for example across filesystems; copying and then deleting is
                // the fallback.
                if (!part.renameTo(dest)) {
                    part.copyTo(dest, overwrite = true)
                    part.delete()
                }
            } catch (e: Exception) {
                // Any failure removes the partial file and rethrows the exception to the fetch
                // caller.
                part.delete()
                throw e
            }
        }

        private const val TAG = "SimpleChat"
    }
}
