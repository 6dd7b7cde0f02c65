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
    private val queryDelegate: MutableState<String>,
    private val notebookDelegate: MutableState<String?>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        val s =
            when {
                // A non-blank query takes precedence over the notebook filter, so a search inside
                // a notebook reports the query rather than the notebook hint.
                searchQuery(queryDelegate).isNotBlank() -> "Nothing matches \u201c" + searchQuery(queryDelegate) + "\u201d."
                // With a notebook selected but no query, an empty list means nothing was added
                // yet, so the hint says how to add chats.
                selectedNotebook(notebookDelegate) != null -> "Long-press a chat \u2192 Add to notebook."
                else -> "No chats yet."
            }
        val modifier =
            Modifier.padding(
                start = 24.dp,
                top = 8.dp,
                end = 24.dp,
                bottom = 8.dp,
            )
        Text(
            text = s,
            modifier = modifier,
            color = cs.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
