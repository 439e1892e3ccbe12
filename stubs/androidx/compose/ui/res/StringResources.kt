@file:JvmName("StringResources_androidKt")

package androidx.compose.ui.res

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

/** Stand-in for Compose Android's stringResource: reads the string from LocalContext's resources. */
@Composable
fun stringResource(id: Int): String = LocalContext.current.getString(id)
