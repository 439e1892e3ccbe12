package com.jalvovo.app.data

import android.content.Context
import android.util.Log
import java.io.File
import java.util.UUID
import org.json.JSONObject

/**
 * Persists the device identity (UUID + nickname) as JSON in the app's private files dir.
 * A new random UUID is generated when the file is missing or can't be parsed.
 */
class IdentityStore(context: Context) {

    private val file = File(context.filesDir, "identity.json")

    @Synchronized
    fun load(): Identity {
        // On first run a fresh identity is saved immediately so later loads return the same id.
        if (!file.exists()) {
            val fresh = Identity(id = UUID.randomUUID().toString(), name = "")
            save(fresh)
            Log.i(TAG, "identity.created id=${fresh.id}")
            return fresh
        }
        // A missing "name" defaults to empty. A missing "id" or malformed JSON falls to the catch,
        // which replaces the stored identity with a new UUID.
        return try {
            val o = JSONObject(file.readText(Charsets.UTF_8))
            Identity(
                id = o.getString("id"),
                name = o.optString("name", ""),
            )
        } catch (e: Exception) {
            Log.e(TAG, "identity.parse: ${e.message}")
            val fresh = Identity(id = UUID.randomUUID().toString(), name = "")
            save(fresh)
            fresh
        }
    }

    @Synchronized
    fun save(ident: Identity) {
        val o = JSONObject().put("id", ident.id).put("name", ident.name)
        file.writeText(o.toString(), Charsets.UTF_8)
        Log.i(TAG, "identity.saved name=${ident.name}")
    }

    companion object { private const val TAG = "SimpleChat" }
}
