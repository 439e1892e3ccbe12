package com.jalvovo.app.data

/** This device's identity: a stable random id and the user's nickname (blank until chosen). */
data class Identity(val id: String, val name: String)
