package dev.zenbeno.epicai.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Book
import androidx.compose.material.icons.rounded.Create
import androidx.compose.material.icons.rounded.PushPin
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.zenbeno.epicai.Chat
import dev.zenbeno.epicai.ChatRepo
import dev.zenbeno.epicai.ChatViewModel
import dev.zenbeno.epicai.R
import dev.zenbeno.epicai.Shelf

// The drawer's filter states, read and written through the MutableState the drawer owns.
internal fun searchQuery(query: MutableState<String>): String = query.value

/**
 * Null selects no notebook, so no notebook row is tinted.
 */
internal fun selectedNotebook(notebook: MutableState<String?>): String? = notebook.value

/**
 * Writing through the shared state recomposes every row that reads it, so the tint moves at once.
 */
internal fun setSelectedNotebook(notebook: MutableState<String?>, id: String?) {
    notebook.value = id
}

/**
 * One drawer row: icon and label. [compact] rows (the fixed links under the list) sit tighter, so
 * the list above them keeps more of the height.
 */
@Composable
internal fun DrawerRow(icon: ImageVector, label: String, compact: Boolean = false, onClick: () -> Unit) {
    // The outer padding insets the press shape from the drawer edges. The inner padding sits
    // inside the clickable, so the click area covers the padded label too.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp)
            .bounceClick(shape = RoundedCornerShape(24.dp), onClick = onClick)
            .padding(horizontal = 12.dp, vertical = if (compact) 9.dp else 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the label beside it already names the row.
        Icon(icon, null, Modifier.size(20.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.size(14.dp))
        Text(label, style = MaterialTheme.typography.bodyLarge)
    }
}

/** One action row of a bottom sheet. */
@Composable
internal fun SheetRow(icon: ImageVector, label: String, onClick: () -> Unit) {
    // With no outer padding and square corners, the press area spans the full width of the sheet.
    Row(
        Modifier
            .fillMaxWidth()
            .bounceClick(shape = RoundedCornerShape(0.dp), onClick = onClick)
            .padding(horizontal = 24.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(22.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.size(18.dp))
        Text(label, style = MaterialTheme.typography.bodyLarge)
    }
}

// "New chat" at the top of the drawer: a fresh chat, then the drawer closes.
@Composable
internal fun drawerTop(vm: ChatViewModel, close: () -> Unit) {
    // newChat runs before close, so the chat has already switched when the drawer goes away.
    DrawerRow(Icons.Rounded.Create, stringResource(R.string.new_chat)) {
        vm.newChat()
        close()
    }
}

/**
 * A notebook: tap filters the list to it (a second tap clears the filter), long-press opens its
 * menu. The selected one is tinted.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun notebookRow(
    n: Shelf.Notebook,
    cs: ColorScheme,
    notebook: MutableState<String?>,
    nbMenu: MutableState<Shelf.Notebook?>,
) {
    // The comparison is on id, so a notebook object rebuilt with the same id stays tinted.
    val selected = selectedNotebook(notebook) == n.id
    // clip comes before background and the click handler, so the tint and the press feedback both
    // keep the rounded shape.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp)
            .clip(RoundedCornerShape(24.dp))
            .background(if (selected) cs.secondaryContainer else Color.Transparent)
            .combinedClickable(
                onClick = NotebookSelectAction(n, notebook),
                onLongClick = SetNotebookMenuFor(n, nbMenu),
            )
            .padding(horizontal = 12.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Rounded.Book, null, Modifier.size(20.dp), tint = cs.onSurfaceVariant)
        Spacer(Modifier.size(14.dp))
        Text(n.name, style = MaterialTheme.typography.bodyLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * A chat: tap opens it and closes the drawer, long-press opens its options sheet. The open chat
 * is tinted; a pinned one carries a pin.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun chatRow(
    c: Chat,
    vm: ChatViewModel,
    cs: ColorScheme,
    close: () -> Unit,
    menuFor: MutableState<Chat?>,
    pinned: State<Set<String>>,
) {
    // A rename changes the title in place; ChatRepo.save bumps rev, which redraws the row.
    val rev = ChatRepo.rev.collectAsState()
    // This is keyed on rev as well as c. A rename can keep the same Chat object, so keying on c
    // alone would keep the old title.
    val title = remember(c, rev.value) { c.title }
    // The open chat is matched by id against vm.chat, and that decides the tint.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp)
            .clip(RoundedCornerShape(24.dp))
            .background(if (vm.chat.id == c.id) cs.secondaryContainer else Color.Transparent)
            .combinedClickable(
                onClick = OpenChatAndClose(vm, c, close),
                onLongClick = SetChatMenuFor(c, menuFor),
            )
            .padding(horizontal = 16.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the title all the space the pin leaves. The ellipsis then cuts the
        // title rather than pushing the pin off the row.
        Text(title, style = MaterialTheme.typography.bodyLarge, maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f))
        // The pinned set is read through State, so a pin toggle redraws this row.
        if (c.id in pinned.value) {
            Spacer(Modifier.size(8.dp))
            // Unlike the other icons here, the pin has a description because it is the only sign
            // of the pinned state.
            Icon(Icons.Rounded.PushPin, "Pinned", Modifier.size(16.dp), tint = cs.onSurfaceVariant)
        }
    }
}
