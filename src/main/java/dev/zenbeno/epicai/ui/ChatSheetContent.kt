/*
 * Renders the options sheet for one chat: a one-line title, then five rows whose click handlers
 * act on that chat. Each handler sets menuFor to null, which the caller can use to dismiss the
 * sheet. Share, notebook and rename put the chat into shareFor, pickFor or renaming for other
 * caller-owned UI to read, while pin and delete act at once through Shelf and the view model.
 */
package dev.zenbeno.epicai.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Book
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.PushPin
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.zenbeno.epicai.Chat
import dev.zenbeno.epicai.ChatViewModel
import dev.zenbeno.epicai.Shelf

/**
 * Body of the conversation options sheet. Holds the action items (share, pin,
 * notebook, rename, delete).
 */
@Composable
internal fun ColumnScope.ChatSheetContent(
    chat: Chat,
    scheme: ColorScheme,
    model: ChatViewModel,
    menuFor: MutableState<Chat?>,
    shareFor: MutableState<Chat?>,
    pinned: State<Set<String>>,
    pickFor: MutableState<Chat?>,
    renaming: MutableState<Chat?>,
) {
    // Long titles are cut to one line with an ellipsis, so the action rows below keep a fixed
    // position.
    Text(
        chat.title,
        style = MaterialTheme.typography.titleMedium,
        color = scheme.onSurfaceVariant,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier.padding(horizontal = 24.dp, vertical = 4.dp),
    )
    SheetRow(Icons.Rounded.Share, "Share conversation") {
        menuFor.value = null
        shareFor.value = chat
    }
    // pinned is Compose State read during composition, so a change to the set recomposes this row
    // and flips the label between Pin and Unpin.
    val pinLabel = if (pinned.value.contains(chat.id)) "Unpin" else "Pin"
    SheetRow(Icons.Rounded.PushPin, pinLabel) {
        Shelf.togglePin(chat.id)
        menuFor.value = null
    }
    SheetRow(Icons.Rounded.Book, "Add to notebook") {
        menuFor.value = null
        pickFor.value = chat
    }
    SheetRow(Icons.Rounded.Edit, "Rename") {
        menuFor.value = null
        renaming.value = chat
    }
    // The sheet is dismissed first, so menuFor no longer holds the chat that delete then removes.
    SheetRow(Icons.Rounded.Delete, "Delete") {
        menuFor.value = null
        model.delete(chat.id)
    }
    Spacer(Modifier.height(18.dp))
}
