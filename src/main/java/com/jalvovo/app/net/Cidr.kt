package com.jalvovo.app.net

/** An IPv4 network address and its prefix length. */
data class Cidr(val network: Int, val prefix: Int)
