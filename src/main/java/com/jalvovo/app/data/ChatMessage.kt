/*
 * Immutable value for one chat message, its conversation, sender, timestamp and direction.
 */
package com.jalvovo.app.data

data class ChatMessage(
    val msgId: String,
    val convId: String,
    val senderId: String,
    val senderName: String,
    val text: String,
    val ts: Long,
    val outgoing: Boolean,
    val filePath: String = "",
)
