package dev.zenbeno.epicai.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.zenbeno.epicai.Chat
import dev.zenbeno.epicai.ChatRepo
import dev.zenbeno.epicai.ChatViewModel
import dev.zenbeno.epicai.Shares
import dev.zenbeno.epicai.Shelf
import kotlinx.coroutines.launch

// A chat's long-press sheet.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ChatSheet(
    chat: Chat,
    cs: ColorScheme,
    vm: ChatViewModel,
    menuFor: MutableState<Chat?>,
    shareFor: MutableState<Chat?>,
    pinned: State<Set<String>>,
    pickFor: MutableState<Chat?>,
    renaming: MutableState<Chat?>,
) {
    // Dismissing the sheet clears menuFor, which removes it.
    ModalBottomSheet(onDismissRequest = { menuFor.value = null }, containerColor = solidSurface()) {
        ChatSheetContent(chat, cs, vm, menuFor, shareFor, pinned, pickFor, renaming)
    }
}

// A notebook's long-press sheet: rename (through the name dialog) or delete.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun NotebookMenu(
    n: Shelf.Notebook,
    cs: ColorScheme,
    notebook: MutableState<String?>,
    nbMenu: MutableState<Shelf.Notebook?>,
    nbName: MutableState<Pair<String?, String>?>,
) {
    ModalBottomSheet(onDismissRequest = { nbMenu.value = null }, containerColor = solidSurface()) {
        Text(
            n.name,
            style = MaterialTheme.typography.titleMedium,
            color = cs.onSurfaceVariant,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(horizontal = 24.dp, vertical = 4.dp),
        )
        SheetRow(Icons.Rounded.Edit, "Rename") {
            // The menu closes first. A pair with an id makes the name dialog rename, starting from
            // the current name.
            nbMenu.value = null
            nbName.value = n.id to n.name
        }
        SheetRow(Icons.Rounded.Delete, "Delete") {
            nbMenu.value = null
            // A deleted notebook can no longer filter the list, so its filter goes with it.
            if (selectedNotebook(notebook) == n.id) setSelectedNotebook(notebook, null)
            // The filter is cleared before the notebook goes, so the list never filters by a
            // removed id.
            Shelf.delete(n.id)
        }
        Spacer(Modifier.height(18.dp))
    }
}

/**
 * Share the whole chat as a public link: the first share makes the link, a later one updates the
 * same link with the newer messages, and "Stop sharing" deletes it.
 */
@Composable
internal fun ShareDialog(chat: Chat, shareFor: MutableState<Chat?>) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The link id this chat already has, or null when it was never shared.
    val existing = Shelf.shares.collectAsState().value[chat.id]
    // While busy, both buttons are disabled and the dialog cannot be dismissed.
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    AlertDialog(
        // The dialog stays while a request runs, so its result always lands here.
        onDismissRequest = { if (!busy.value) shareFor.value = null },
        containerColor = solidSurface(),
        title = { Text("Share conversation") },
        text = {
            Column {
                Text(
                    if (existing != null) "This chat has a public link. Sharing again updates it with the newest messages."
                    else "Makes a public link to this chat. Anyone with the link can read it.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                error.value?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
                }
            }
        },
        confirmButton = {
            Button(enabled = !busy.value, onClick = {
                busy.value = true
                error.value = null
                scope.launch {
                    // Messages 0 up to the message count, every one of them. The existing link id
                    // is read at tap time so the same link is updated.
                    val r = Shares.save(chat, 0, chat.messages.size, Shelf.shares.value[chat.id])
                    // Cleared before the result is handled, so after a failure the buttons work
                    // again.
                    busy.value = false
                    // Success needs an id too, since the link is built from it. Otherwise the
                    // server's message is shown and the dialog stays.
                    if (r.ok && r.id != null) {
                        Shelf.setShare(chat.id, r.id)
                        // The link is the base address followed by the share id.
                        sendText(ctx, chat.title, Shares.BASE + r.id)
                        shareFor.value = null
                    } else error.value = r.message
                }
            }) { Text(if (busy.value) "Sharing…" else "Share link") }
        },
        dismissButton = {
            if (existing != null) TextButton(enabled = !busy.value, onClick = {
                busy.value = true
                error.value = null
                scope.launch {
                    // The link is forgotten only once the server has dropped it.
                    if (Shares.delete(existing)) {
                        Shelf.setShare(chat.id, null)
                        shareFor.value = null
                    } else error.value = "Couldn't stop sharing. Check your connection."
                    // Cleared on both outcomes. After a failure the dialog stays open with the
                    // error and the link kept.
                    busy.value = false
                }
            }) { Text("Stop sharing") }
            else TextButton(onClick = { shareFor.value = null }) { Text("Cancel") }
        },
    )
}

// Tick the notebooks a chat belongs to; each tap adds or removes it at once.
@Composable
internal fun NotebookPicker(chat: Chat, notebooks: State<List<Shelf.Notebook>>, pickFor: MutableState<Chat?>) {
    AlertDialog(
        onDismissRequest = { pickFor.value = null },
        containerColor = solidSurface(),
        title = { Text("Add to notebook") },
        text = {
            if (notebooks.value.isEmpty()) {
                Text("No notebooks yet. Make one with New notebook in the menu.", style = MaterialTheme.typography.bodyMedium)
            } else Column(Modifier.verticalScroll(rememberScrollState())) {
                notebooks.value.forEach { n ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable { Shelf.toggleInNotebook(n.id, chat.id) }
                            .padding(vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A null onCheckedChange leaves taps to the row. The tick follows the
                        // notebooks state, so it updates when the toggle changes that state.
                        Checkbox(checked = chat.id in n.chats, onCheckedChange = null, Modifier.padding(12.dp))
                        Spacer(Modifier.size(4.dp))
                        Text(n.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = { pickFor.value = null }) { Text("Done") } },
    )
}

// Rename a chat; a blank name keeps the old title.
@Composable
internal fun RenameChatDialog(chat: Chat, renaming: MutableState<Chat?>) {
    // Keyed on the chat so the field starts from the right title if another chat is renamed.
    val name = remember(chat) { mutableStateOf(chat.title) }
    AlertDialog(
        onDismissRequest = { renaming.value = null },
        containerColor = solidSurface(),
        title = { Text("Rename chat") },
        text = {
            OutlinedTextField(
                value = name.value,
                onValueChange = { name.value = it },
                singleLine = true,
                shape = RoundedCornerShape(20.dp),
            )
        },
        confirmButton = {
            TextButton(onClick = {
                chat.title = name.value.trim().ifEmpty { chat.title }
                ChatRepo.save(chat)
                renaming.value = null
            }) { CreateOrRenameLabel(chat.id) }
        },
        dismissButton = { TextButton(onClick = { renaming.value = null }) { Text("Cancel") } },
    )
}

/**
 * Name a new notebook (id null) or rename one. The typed name lives in [nbName] itself, capped at
 * the 40 characters Shelf keeps.
 */
@Composable
internal fun NotebookNameDialog(p: Pair<String?, String>, nbName: MutableState<Pair<String?, String>?>) {
    // The typed name comes back through nbName: each keystroke stores a new pair and this dialog
    // recomposes with it.
    val (id, name) = p
    AlertDialog(
        onDismissRequest = { nbName.value = null },
        containerColor = solidSurface(),
        title = { Text(if (id != null) "Rename notebook" else "Name the notebook") },
        text = {
            OutlinedTextField(
                value = name,
                onValueChange = { nbName.value = id to it.take(40) },
                singleLine = true,
                placeholder = { Text("Untitled notebook") },
                shape = RoundedCornerShape(20.dp),
            )
        },
        confirmButton = {
            TextButton(onClick = {
                if (id != null) Shelf.rename(id, name) else Shelf.newNotebook(name)
                nbName.value = null
            }) { CreateOrRenameLabel(id) }
        },
        dismissButton = { TextButton(onClick = { nbName.value = null }) { Text("Cancel") } },
    )
}
