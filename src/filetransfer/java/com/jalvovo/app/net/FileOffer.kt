/*
 * Models a file offer carried as JSON text: toJson writes it, parse rebuilds it, and validate
 * checks a received offer before use.
 */
package com.jalvovo.app.net

import java.util.UUID
import org.json.JSONObject

/** A file offer as exchanged in JSON form. */
data class FileOffer(
    val name: String,
    val size: Long,
    val sha256: String,
    val xfer: String, // UUID string
    val key: String = "", // lobby file key; may be empty
) {
    fun toJson(): String = JSONObject().apply {
        put("name", name)
        put("size", size)
        put("sha256", sha256)
        put("xfer", xfer)
        // A blank key is left out, and parse reads a missing key back as an empty string.
        if (key.isNotBlank()) put("key", key)
    }.toString()

    /**
     * Returns null when the offer is acceptable, otherwise a short reason from the first check
     * that fails.
     */
    fun validate(lobby: Boolean): String? {
        if (safeFileName(name).isBlank()) return "invalid name"
        if (size <= 0) return "invalid size"
        // Lobby offers are capped at 4 MiB, others at 16 GiB, so a 5 MiB lobby offer gets "larger
        // than 4.0 MB".
        val max = if (lobby) 4L * 1024 * 1024 else 16L * 1024 * 1024 * 1024
        if (size > max) return "larger than ${formatSize(max)}"
        if (sha256.length != 64) return "invalid sha256"
        try {
            UUID.fromString(xfer)
        } catch (e: Exception) {
            return "invalid xfer"
        }
        // Only lobby offers must carry a key that decodes.
        if (lobby && Box.decodeRawKey(key) == null) return "invalid lobby key"
        return null
    }

    companion object {
        fun parse(plain: String): FileOffer? {
            return try {
                val obj = JSONObject(plain)
                FileOffer(
                    name = obj.getString("name"),
                    size = obj.getLong("size"),
                    sha256 = obj.getString("sha256"),
                    xfer = obj.getString("xfer"),
                    key = obj.optString("key", ""),
                )
            } catch (e: Exception) {
                // Malformed JSON or a missing required field gives null instead of an exception.
                null
            }
        }
    }
}
