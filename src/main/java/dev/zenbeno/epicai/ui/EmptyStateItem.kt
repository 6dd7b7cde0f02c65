/*
 * Composes the one placeholder line of a lazy chat list, picking its message from the search text
 * and the selected notebook, both read anew on every call.
 */
package dev.zenbeno.epicai.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class EmptyStateItem(
    private val cs: ColorScheme,
    private val query: MutableState<String>,
    private val notebook: MutableState<String?>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Text(
            text = when {
                // A non-blank query wins over a notebook selection, so typing "x" with a notebook
                // open still shows the no-match message quoting x.
                searchQuery(query).isNotBlank() -> "Nothing matches \u201c" + searchQuery(query) + "\u201d."
                // Reached only with a blank query; a selected notebook gets the hint on adding
                // chats instead of the plain empty text.
                selectedNotebook(notebook) != null -> "Long-press a chat \u2192 Add to notebook."
                else -> "No chats yet."
            },
            modifier = Modifier.padding(
                start = 24.dp,
                top = 8.dp,
                end = 24.dp,
                bottom = 8.dp,
            ),
            color = cs.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
