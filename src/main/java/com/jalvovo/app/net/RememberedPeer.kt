/*
 * Holds a peer's id, name and port, with its IP kept as text.
 */
package com.jalvovo.app.net

data class RememberedPeer(
    val id: String,
    val name: String,
    val ip: String,
    val port: Int,
)
