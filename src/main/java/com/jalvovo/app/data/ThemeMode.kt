/*
 * The three theme choices that ThemeStore persists as lowercase strings.
 */
package com.jalvovo.app.data

enum class ThemeMode { SYSTEM, LIGHT, DARK }
