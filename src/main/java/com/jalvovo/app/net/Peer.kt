/*
 * Describes one network peer: id, name, resolved address, port and last-seen value.
 */
package com.jalvovo.app.net

import java.net.InetAddress

data class Peer(
    val id: String,
    val name: String,
    val host: InetAddress,
    val port: Int,
    val lastSeen: Long,
)
