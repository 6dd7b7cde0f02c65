/*
 * Composes the heading above the chat list, whose title depends only on whether a notebook is
 * selected.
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

internal class NotebookHeaderItem(
    private val cs: ColorScheme,
    private val notebook: MutableState<String?>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Unlike the empty-state text, this ignores the search query, and because no end padding
        // is given it stays at zero.
        Text(
            text = if (selectedNotebook(notebook) != null) "Chats in this notebook" else "Recent",
            modifier = Modifier.padding(start = 24.dp, top = 16.dp, bottom = 6.dp),
            color = cs.onSurfaceVariant,
            style = MaterialTheme.typography.titleSmall,
        )
    }
}
