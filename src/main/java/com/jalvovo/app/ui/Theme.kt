/*
 * Wraps composable content in a Material 3 light theme with a blue primary color.
 */
package com.jalvovo.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val Blue = Color(0xFF1565C0)
private val LightBlue = Color(0xFFBBDEFB)

@Composable
fun SimpleChatTheme(content: @Composable () -> Unit) {
    // Only primary, onPrimary and primaryContainer are overridden, so every other color role keeps
    // the lightColorScheme default.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = Blue,
            onPrimary = Color.White,
            primaryContainer = LightBlue,
        ),
        content = content,
    )
}
