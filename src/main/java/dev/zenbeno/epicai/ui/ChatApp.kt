package dev.zenbeno.epicai.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Create
import androidx.compose.material.icons.rounded.Menu
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.zenbeno.epicai.Chat
import dev.zenbeno.epicai.ChatRepo
import dev.zenbeno.epicai.ChatViewModel
import dev.zenbeno.epicai.R
import dev.zenbeno.epicai.Shelf
import kotlinx.coroutines.launch

/**
 * The chat screen: the drawer of chats and notebooks, a top bar, the conversation (a greeting
 * while it is empty) and the input bar. It owns the drawer's states and hosts the dialogs they
 * open.
 */
@Composable
fun ChatApp(vm: ChatViewModel, withMic: (() -> Unit) -> Unit, onSettings: () -> Unit, onLook: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    val scope = rememberCoroutineScope()
    val state = rememberDrawerState(DrawerValue.Closed)
    // Closing animates and is a suspend call, so it runs in the composition's scope.
    val close: () -> Unit = { scope.launch { closeDrawer(state) } }

    // Drawer states: the search box and its query, the notebook filter, the notebook name being
    // typed (id null = a new one), and which notebook or chat a menu or dialog is open for.
    val searching = remember { mutableStateOf(false) }
    val query = remember { mutableStateOf("") }
    val notebook = remember { mutableStateOf<String?>(null) }
    val nbName = remember { mutableStateOf<Pair<String?, String>?>(null) }
    val nbMenu = remember { mutableStateOf<Shelf.Notebook?>(null) }
    val menuFor = remember { mutableStateOf<Chat?>(null) }
    val shareFor = remember { mutableStateOf<Chat?>(null) }
    val pickFor = remember { mutableStateOf<Chat?>(null) }
    val renaming = remember { mutableStateOf<Chat?>(null) }

    val chats = ChatRepo.chats.collectAsState()
    val notebooks = Shelf.notebooks.collectAsState()
    val pinned = Shelf.pinned.collectAsState()
    // Recomputed on every recomposition from the collected chats, notebooks and pins, so the list
    // follows any change in them.
    val shown = shownChats(chats.value, notebooks.value, selectedNotebook(notebook), searchQuery(query), pinned.value)

    // Back closes the open drawer before it leaves the app.
    BackHandler(enabled = state.isOpen) { close() }

    ModalNavigationDrawer(
        drawerState = state,
        drawerContent = {
            ModalDrawerSheet(drawerContainerColor = solidSurface()) {
                DrawerContentSheet(
                    vm, close, cs, notebooks, shown, pinned, scope, state, onSettings,
                    searching, query, nbName, notebook, nbMenu, menuFor,
                )
            }
        },
    ) {
        Column(Modifier.fillMaxSize().systemBarsPadding().imePadding()) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Opening animates too, hence the coroutine.
                IconButton(onClick = { scope.launch { state.open() } }) { Icon(Icons.Rounded.Menu, "Menu") }
                EpicMark(22.dp)
                Spacer(Modifier.size(8.dp))
                GradientText("epic AI", 22.sp)
                Spacer(Modifier.weight(1f))
                IconButton(onClick = { vm.newChat() }) { Icon(Icons.Rounded.Create, stringResource(R.string.new_chat)) }
                // The gear opens the default page, as the drawer's Settings row does.
                IconButton(onClick = { SettingsNav.start = null; onSettings() }) { Icon(Icons.Rounded.Settings, "Settings") }
            }
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // A chat with no messages shows the greeting instead of the list.
                if (vm.chat.messages.isEmpty()) {
                    Appear(Modifier.align(Alignment.Center), delayMs = 80) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            EpicMark(44.dp)
                            Spacer(Modifier.size(14.dp))
                            GradientText("How can I help?", 30.sp)
                        }
                    }
                } else MessageList(vm, Modifier.fillMaxSize())
            }
            // Live mode is started from the block handed to withMic, the same path the mic button
            // takes.
            InputBar(
                vm, onMic = withMic, onSend = { vm.send(vm.input) },
                Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                onLook = onLook, onLive = { withMic { vm.startLive() } },
            )
        }
    }

    // The sheets and dialogs come after the drawer so they draw over it. Each one shows while its
    // state holds a value and closes by setting it back to null.
    menuFor.value?.let { c -> ChatSheet(c, cs, vm, menuFor, shareFor, pinned, pickFor, renaming) }
    nbMenu.value?.let { n -> NotebookMenu(n, cs, notebook, nbMenu, nbName) }
    shareFor.value?.let { c -> ShareDialog(c, shareFor) }
    pickFor.value?.let { c -> NotebookPicker(c, notebooks, pickFor) }
    renaming.value?.let { c -> RenameChatDialog(c, renaming) }
    nbName.value?.let { p -> NotebookNameDialog(p, nbName) }
}

/**
 * The chats the drawer lists: those in the selected notebook (all when none is), whose title or
 * messages hold the query (any case), pinned ones first; each part keeps the newest-first order.
 */
internal fun shownChats(
    chats: List<Chat>,
    notebooks: List<Shelf.Notebook>,
    notebook: String?,
    query: String,
    pinned: Set<String>,
): List<Chat> {
    // With a notebook selected, an unknown id gives an empty set, so nothing is listed. Null means
    // no notebook filter.
    val inNotebook = notebook?.let { id -> notebooks.firstOrNull { it.id == id }?.chats ?: emptySet() }
    // A query of only spaces becomes empty and filters nothing.
    val q = query.trim()
    // sortedBy puts false before true, so chats whose id is pinned (key false) come first.
    return chats
        .filter { c -> inNotebook == null || c.id in inNotebook }
        .filter { c -> q.isEmpty() || c.title.contains(q, true) || c.messages.any { it.text.contains(q, true) } }
        // sortedBy is stable, so the pinned and the other chats each stay newest first.
        .sortedBy { it.id !in pinned }
}
