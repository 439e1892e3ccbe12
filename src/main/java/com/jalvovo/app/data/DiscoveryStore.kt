package com.jalvovo.app.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.jalvovo.app.net.Discover
import com.jalvovo.app.net.RememberedPeer
import java.io.File
import java.io.IOException

/**
 * Persists the user's extra-subnet hints (in shared preferences) and the
 * remembered peers (as a small JSON file).
 */
class DiscoveryStore(context: Context) {

    companion object {
        private const val TAG = "SimpleChat"
        private const val KEY_NETS = "extra_nets"
    }

    private val prefs: SharedPreferences = context.getSharedPreferences("simplechat", Context.MODE_PRIVATE)
    private val file = File(context.filesDir, "peers.json")

    /** Extra-subnet hints as saved by the user. */
    fun extraNets(): String = prefs.getString(KEY_NETS, "") ?: ""

    fun saveExtraNets(raw: String) {
        // Trimmed before saving, so extraNets() returns the trimmed text. apply() writes to disk
        // asynchronously.
        prefs.edit().putString(KEY_NETS, raw.trim()).apply()
        Log.i(TAG, "discover.nets saved")
    }

    @Throws(IOException::class)
    fun loadRemembered(): MutableMap<String, RememberedPeer> {
        // A missing file means no remembered peers yet. This returns an empty map the caller can
        // add to.
        if (!file.exists()) return mutableMapOf()
        return Discover.rememberedFromJson(file.readText()).toMutableMap()
    }

    fun saveRemembered(peers: Map<String, RememberedPeer>) {
        // writeText replaces the whole file, so `peers` must be the complete set.
        file.writeText(Discover.rememberedToJson(peers))
    }
}
