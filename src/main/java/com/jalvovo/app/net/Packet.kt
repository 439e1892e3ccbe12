/*
 * Packet models one chat datagram as a flat JSON object. encode turns it into UTF-8 JSON bytes.
 * decode parses received bytes back into a Packet and returns it only when validate returns null.
 * validate checks the version, the required fields, the timestamp and the text length, then the
 * addressing rule for each type: hello, group and bye must go to the lobby id "*", while hello_ack
 * and chat must name a device id. The companion holds the shared protocol constants.
 */
package com.jalvovo.app.net

import org.json.JSONObject

data class Packet(
    val v: Int = VERSION,
    val type: String,
    val id: String,
    val name: String,
    val msgId: String,
    val to: String,
    val text: String,
    val ts: Long,
) {
    /** The packet as single-line UTF-8 JSON. */
    fun encode(): ByteArray =
        JSONObject()
            .apply {
                put("v", v)
                put("type", type)
                put("id", id)
                put("name", name)
                // The wire key is "msg_id", not the property name; decode reads the same key, so
                // the two must change together.
                put("msg_id", msgId)
                put("to", to)
                put("text", text)
                put("ts", ts)
            }
            .toString()
            .toByteArray(Charsets.UTF_8)

    /** `null` means valid; otherwise the reason the packet is rejected. */
    fun validate(): String? {
        if (v != VERSION) return "unsupported version $v"
        if (id.isBlank() || msgId.isBlank() || name.isBlank()) {
            return "missing id/name/msg_id"
        }
        if (ts <= 0L) return "invalid timestamp"
        if (text.length > MAX_TEXT) return "text too long"
        when (type) {
            // Lobby-only types reject any other target, so a hello with to="abc" is refused.
            TYPE_HELLO -> if (to != LOBBY_ID) return "type $type requires to=*"
            TYPE_GROUP -> {
                if (to != LOBBY_ID) return "type $type requires to=*"
                if (text.isBlank()) return "empty chat text"
            }
            TYPE_BYE -> if (to != LOBBY_ID) return "type $type requires to=*"
            // Direct types need a concrete target: both a blank to and "*" fail.
            TYPE_HELLO_ACK, TYPE_CHAT -> if (to.isBlank() || to == LOBBY_ID) return "type $type requires a device id in to"
            else -> return "unknown type $type"
        }
        // The chat text check runs after the when block because group checks its own text inside
        // its branch; hello, hello_ack and bye may carry blank text.
        if (type == TYPE_CHAT && text.isBlank()) return "empty chat text"
        return null
    }

    companion object {
        const val VERSION = 1
        const val PORT = 36912
        const val LOBBY_ID = "*"
        const val TYPE_HELLO = "hello"
        const val TYPE_HELLO_ACK = "hello_ack"
        const val TYPE_GROUP = "group"
        const val TYPE_CHAT = "chat"
        const val TYPE_BYE = "bye"
        const val MAX_TEXT = 2000
        const val MAX_PACKET = 8_192
        const val HELLO_INTERVAL_MS = 5_000L
        const val PEER_TIMEOUT_MS = 15_000L

        /** Decode a wire datagram. `null` = malformed or invalid packet to drop quietly. `length` is how many `raw` bytes arrived. */
        fun decode(raw: ByteArray, length: Int): Packet? {
            // Size bounds are checked before any parsing: a length of 0 or above 8192 returns null
            // at once.
            if (length <= 0 || length > MAX_PACKET) return null
            return try {
                // Only the first length bytes are decoded, since the receive buffer can be larger
                // than the datagram.
                val obj = JSONObject(String(raw, 0, length, Charsets.UTF_8))
                val p =
                    Packet(
                        v = obj.getInt("v"),
                        type = obj.getString("type"),
                        id = obj.getString("id"),
                        name = obj.getString("name"),
                        msgId = obj.getString("msg_id"),
                        to = obj.getString("to"),
                        text = obj.optString("text", ""),
                        ts = obj.getLong("ts"),
                    )
                // A packet that fails validation is dropped exactly like malformed JSON, so
                // callers only see null.
                if (p.validate() != null) null else p
            } catch (_: Exception) {
                null
            }
        }
    }
}
