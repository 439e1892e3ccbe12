/*
 * Persists the theme choice in the private "settings" preferences under one key, mapping each
 * ThemeMode to a fixed string and back.
 */
package com.jalvovo.app.data

import android.content.Context
import android.content.SharedPreferences

/** UI theme preference, SharedPreferences-backed. */
class ThemeStore(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * A missing or unrecognised stored value falls back to SYSTEM.
     */
    fun load(): ThemeMode = when (prefs.getString(KEY, SYSTEM)) {
        LIGHT -> ThemeMode.LIGHT
        DARK -> ThemeMode.DARK
        else -> ThemeMode.SYSTEM
    }

    fun save(mode: ThemeMode) {
        // apply writes asynchronously, but a load in the same process sees the new value at once.
        prefs.edit().putString(
            KEY,
            when (mode) {
                ThemeMode.LIGHT -> LIGHT
                ThemeMode.DARK -> DARK
                ThemeMode.SYSTEM -> SYSTEM
            }
        ).apply()
    }

    companion object {
        private const val PREFS = "settings"
        private const val KEY = "theme"
        private const val SYSTEM = "system"
        private const val LIGHT = "light"
        private const val DARK = "dark"
    }
}
