/*
 * Draws the whole UI as one Compose tree over ChatEngine. At the top is an optional error line,
 * and below it one of three screens, chosen from the engine's identity flow and a conversation
 * remembered locally. The screens read the engine's flows (identity, peerList, incoming) and call
 * its suspend senders from a scope tied to the composition. Errors raised by the UI itself, such
 * as a bad subnet entry, go into the same error flow that MainActivity fills from the engine, so
 * the newest message from either source is the one shown.
 */
package com.jalvovo.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.jalvovo.app.R
import com.jalvovo.app.data.ChatStore
import com.jalvovo.app.net.ChatEngine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch

/** Nickname screen while the name is blank, else home, or the open conversation (id, title). */
@Composable
fun SimpleChatApp(engine: ChatEngine, error: MutableStateFlow<String?>) {
    val me by engine.identity.collectAsState()
    val shownError by error.collectAsState()
    // Holds the conversation id and its title. It uses plain remember, not rememberSaveable, so
    // recreated content starts again at home with null.
    var open by remember { mutableStateOf<Pair<String, String>?>(null) }

    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().statusBarsPadding().padding(16.dp)) {
            // Nothing in this file clears the flow, so the line stays until a newer error replaces
            // it.
            shownError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            val conv = open
            // The branches are checked in order, so a blank name shows the nickname screen even if
            // a conversation is open.
            when {
                me.name.isBlank() -> NicknameScreen(engine)
                conv == null -> HomeScreen(engine, onOpen = { id, title -> open = id to title }, onError = { error.value = it })
                else -> ChatScreen(engine, conv.first, conv.second, onBack = { open = null })
            }
        }
    }
}

@Composable
private fun NicknameScreen(engine: ChatEngine) {
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf("") }
    Text(stringResource(R.string.nickname_label), style = MaterialTheme.typography.titleLarge)
    OutlinedTextField(
        value = name, onValueChange = { name = it }, singleLine = true,
        placeholder = { Text(stringResource(R.string.nickname_hint)) },
        modifier = Modifier.fillMaxWidth(),
    )
    // Sends whatever is typed, blank included. The engine decides whether to accept it, and this
    // screen is left only when engine.identity emits a name that is not blank.
    Button(onClick = { scope.launch { engine.setName(name) } }) { Text(stringResource(R.string.start_chat)) }
}

@Composable
private fun ColumnScope.HomeScreen(engine: ChatEngine, onOpen: (String, String) -> Unit, onError: (String) -> Unit) {
    val context = LocalContext.current
    val peers by engine.peerList.collectAsState()
    // Starts from the engine's saved text. Edits live only in this state until Apply hands them to
    // the engine.
    var nets by remember { mutableStateOf(engine.extraNetsText()) }
    // Resolved during composition because stringResource is composable and cannot be called inside
    // the click lambda.
    val everyone = stringResource(R.string.lobby_everyone)

    Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineSmall)
    // The lobby row opens ChatStore.LOBBY, with the lobby_everyone string as the chat title.
    Column(Modifier.fillMaxWidth().clickable { onOpen(ChatStore.LOBBY, everyone) }.padding(vertical = 8.dp)) {
        Text(stringResource(R.string.lobby), style = MaterialTheme.typography.titleMedium)
        Text(stringResource(R.string.lobby_subtitle), style = MaterialTheme.typography.bodySmall)
    }
    HorizontalDivider()
    // Shown above the empty list whenever no peer is known, and it disappears again once the last
    // peer leaves.
    if (peers.isEmpty()) Text(stringResource(R.string.searching_peers), Modifier.padding(vertical = 8.dp))
    LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
        // Keying rows by peer id keeps each row's identity stable as peers join and leave.
        items(peers, key = { it.id }) { peer ->
            Text(peer.name, Modifier.fillMaxWidth().clickable { onOpen(peer.id, peer.name) }.padding(vertical = 12.dp))
        }
    }
    Text(stringResource(R.string.extra_nets_label))
    OutlinedTextField(
        value = nets, onValueChange = { nets = it }, singleLine = true,
        placeholder = { Text(stringResource(R.string.extra_nets_hint)) },
        modifier = Modifier.fillMaxWidth(),
    )
    // applyExtraNets returns null when the entries are accepted, or otherwise the offending entry,
    // which is formatted into err_bad_nets. context.getString is used because this lambda runs
    // outside composition.
    Button(onClick = { engine.applyExtraNets(nets)?.let { onError(context.getString(R.string.err_bad_nets, it)) } }) {
        Text(stringResource(R.string.extra_nets_apply))
    }
}

@Composable
private fun ColumnScope.ChatScreen(engine: ChatEngine, convId: String, title: String, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Seeded once from stored history and then grown in place. remember(convId) rebuilds the list
    // when a different conversation opens.
    val messages = remember(convId) { engine.history(convId).toMutableStateList() }
    val listState = rememberLazyListState()
    var text by remember { mutableStateOf("") }
    var failed by remember { mutableStateOf(false) }
    // Appends only live messages for this conversation. The effect restarts, and so refilters,
    // whenever convId changes.
    LaunchedEffect(convId) { engine.incoming.filter { it.convId == convId }.collect { messages.add(it) } }
    // Keyed on the size, so every appended message scrolls to the newest one. The empty check
    // avoids scrolling to index -1.
    LaunchedEffect(messages.size) { if (messages.isNotEmpty()) listState.scrollToItem(messages.lastIndex) }
    BackHandler(onBack = onBack)

    Row(verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = onBack) { Text(stringResource(R.string.back)) }
        Text(title, style = MaterialTheme.typography.titleLarge)
    }
    LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState) {
        // LazyColumn requires unique keys, so a msgId must appear at most once in this list.
        items(messages, key = { it.msgId }) { m ->
            Column(Modifier.padding(vertical = 4.dp)) {
                Text(
                    if (m.outgoing) stringResource(R.string.me) else m.senderName,
                    style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary,
                )
                Text(m.text)
            }
        }
    }
    if (failed) Text(stringResource(R.string.send_failed), color = MaterialTheme.colorScheme.error)
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            value = text, onValueChange = { text = it },
            placeholder = { Text(stringResource(R.string.message_hint)) },
            modifier = Modifier.weight(1f),
        )
        Button(onClick = {
            scope.launch {
                // The lobby id routes to a group send, and any other id is treated as a peer id
                // for a direct chat. Both calls return false when the engine refuses the message
                // or cannot send it.
                val ok = if (convId == ChatStore.LOBBY) engine.sendGroup(text) else engine.sendChat(convId, text)
                // The failure line stays until a send succeeds. The text is cleared only on
                // success, so a failed message is still there to retry.
                failed = !ok
                if (ok) text = ""
            }
        }) { Text(stringResource(R.string.send)) }
    }
}
