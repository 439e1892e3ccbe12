@file:JvmName("ComponentActivityKt")
@file:Suppress("DEPRECATION")
@file:OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)

package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext

/**
 * Stand-in for androidx.activity.compose.setContent: keeps the content on the activity, with
 * LocalContext provided as the activity, so that a run or a test renders it.
 */
fun ComponentActivity.setContent(parent: CompositionContext? = null, content: @Composable () -> Unit) {
    // This stub ignores parent, while androidx.activity's setContent uses it as the content's
    // parent composition.
    composeContent = { CompositionLocalProvider(LocalContext provides this) { content() } }
}

/** Stand-in for androidx.activity.compose.BackHandler: hands on to CMP desktop's BackHandler (Escape / navigation events). */
@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    androidx.compose.ui.backhandler.BackHandler(enabled, onBack)
}
