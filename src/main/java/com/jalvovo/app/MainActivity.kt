/*
 * Builds the single ChatEngine from its three stores in onCreate, copies the engine's error stream
 * into a state flow that the UI reads, starts the engine's loops in a scope the activity owns, and
 * sets the Compose content. onDestroy undoes this in the opposite order: first the engine, then
 * its scope.
 */
package com.jalvovo.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.jalvovo.app.data.ChatStore
import com.jalvovo.app.data.DiscoveryStore
import com.jalvovo.app.data.IdentityStore
import com.jalvovo.app.net.ChatEngine
import com.jalvovo.app.ui.SimpleChatApp
import com.jalvovo.app.ui.SimpleChatTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/** Creates the stores and the engine, starts the engine (UDP 36912) and shows the UI. */
class MainActivity : ComponentActivity() {

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the engine's other loops. The
     * scope lives until onDestroy cancels it.
     */
    private val scope = CoroutineScope(SupervisorJob())
    private lateinit var engine: ChatEngine

    /** The latest error to show; collected from before start(), so that err_listen is not lost. */
    private val error = MutableStateFlow<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        engine = ChatEngine(this, IdentityStore(this), ChatStore(this), DiscoveryStore(this))
        // UNDISPATCHED runs the collector on this thread until collect suspends, so it is already
        // subscribed when the next line starts the engine.
        scope.launch(start = CoroutineStart.UNDISPATCHED) { engine.errors.collect { error.value = it } }
        engine.start(scope)
        setContent { SimpleChatTheme { SimpleChatApp(engine, error) } }
    }

    override fun onDestroy() {
        // stop() sends the bye and closes the socket; then the loops' scope goes.
        engine.stop()
        scope.cancel()
        super.onDestroy()
    }
}
