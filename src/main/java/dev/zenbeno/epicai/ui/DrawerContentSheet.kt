/*
 * Builds the navigation drawer's contents: a brand header, a scrolling list of search, notebook
 * and chat rows, then a divider and a fixed footer of settings shortcuts. All state is hoisted:
 * the caller passes MutableState holders for search, notebook selection, naming and menus, and the
 * row helpers read and write them directly. Footer rows go through go, which records a settings
 * section, starts closing the drawer and opens settings.
 */
package dev.zenbeno.epicai.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BarChart
import androidx.compose.material.icons.rounded.Extension
import androidx.compose.material.icons.rounded.Redeem
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.DrawerState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import dev.zenbeno.epicai.Chat
import dev.zenbeno.epicai.ChatViewModel
import dev.zenbeno.epicai.Shelf

import kotlin.Pair

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.DrawerContentSheet(
    vm: ChatViewModel,
    close: () -> Unit,
    cs: ColorScheme,
    notebooks: State<List<Shelf.Notebook>>,
    shown: List<Chat>,
    pinned: State<Set<String>>,
    scope: CoroutineScope,
    state: DrawerState,
    openSettings: () -> Unit,
    searching: MutableState<Boolean>,
    query: MutableState<String>,
    nbName: MutableState<Pair<String?, String>?>,
    notebook: MutableState<String?>,
    nbMenu: MutableState<Shelf.Notebook?>,
    menuFor: MutableState<Chat?>,
) {
    // mark + wordmark.
    Row(
        Modifier.padding(horizontal = 22.dp, vertical = 18.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        EpicMark(26.dp)
        Spacer(Modifier.size(10.dp))
        Text("epic AI", style = MaterialTheme.typography.titleLarge)
    }

    // Weight 1f gives the list all leftover height in the column, so the footer rows stay at the
    // bottom.
    LazyColumn(Modifier.weight(1f)) {
        // search affordances
        item { drawerTop(vm, close) }
        searchRowItem(searching, query)
        // A fixed key keeps the search field's item identity stable while the items around it
        // change.
        item(key = "search-box") { SearchFieldVisibility(searching, query) }

        // notebooks header
        notebooksHeaderItem(cs)
        newNotebookItem(nbName)
        // The "nb" prefix keeps notebook keys apart from chat keys, which use raw ids, since keys
        // in one LazyColumn must be unique.
        itemsIndexed(notebooks.value, key = { _, n -> "nb" + n.id }) { _, n ->
            notebookRow(n, cs, notebook, nbMenu)
        }
        // NotebookHeaderItem returns something invoked with the item scope.
        item { NotebookHeaderItem(cs, notebook)(this) }

        // chats / empty hint
        if (shown.isEmpty()) item { EmptyStateItem(cs, query, notebook)(this) }
        // Duplicate chat ids in shown would break the LazyColumn's unique-key rule.
        itemsIndexed(shown, key = { _, c -> c.id }) { _, c ->
            chatRow(c, vm, cs, close, menuFor, pinned)
        }
    }
    HorizontalDivider(
        Modifier.padding(horizontal = 18.dp, vertical = 4.dp),
        color = cs.outlineVariant
    )
    DrawerRow(Icons.Rounded.BarChart, "Usage", true) {
        go(scope, openSettings, state, "usage")
    }
    DrawerRow(Icons.Rounded.Redeem, "Codes", true) {
        go(scope, openSettings, state, "codes")
    }
    DrawerRow(Icons.Rounded.Extension, "Connectors", true) {
        go(scope, openSettings, state, "connectors")
    }
    DrawerRow(Icons.Rounded.Settings, "Settings", true) {
        // Passing null also clears any section left over from an earlier shortcut.
        go(scope, openSettings, state, null)
    }
    Spacer(Modifier.height(6.dp))
}

// Opens settings at the given section (null = default page) and closes the drawer.
private fun go(scope: CoroutineScope, openSettings: () -> Unit, state: DrawerState, start: String?) {
    // Set before openSettings is called, so the section is already recorded when settings opens.
    SettingsNav.start = start
    // close is a suspending animation, so it runs in scope, and openSettings does not wait for it
    // to finish.
    scope.launch { state.close() }
    openSettings()
}
