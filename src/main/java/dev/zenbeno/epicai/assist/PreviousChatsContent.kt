/*
 * Lists previous chats in a scrollable column, one row per chat with its title and a one-line
 * preview of its latest message. Tapping a row opens that chat through the view model and then
 * writes false to the shared showPrev state, so whatever reads that state sees the list dismissed.
 */
package dev.zenbeno.epicai.assist

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import dev.zenbeno.epicai.Chat

/**
 * Invoked as AnimatedVisibility content with its scope; the scope parameter is
 * unused, and every entry in prev becomes one clickable row.
 */
internal class PreviousChatsContent(
    private val prev: List<Chat>,
    private val activity: AssistActivity,
    private val showPrev: MutableState<Boolean>
) {

    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        // Padding comes first, then heightIn caps the list at 260dp and verticalScroll scrolls
        // anything taller within that cap; shorter lists shrink to fit.
        Column(
            Modifier
                .padding(horizontal = 12.dp, vertical = 4.dp)
                .heightIn(max = 260.dp)
                .verticalScroll(rememberScrollState())
        ) {

            // Rows are built eagerly inside a scrolling Column, not a lazy list, so every chat is
            // composed at once; clickable precedes the row padding, so the padded area also takes
            // taps.
            prev.forEach { c ->

                Column(
                    Modifier
                        .fillMaxWidth()
                        .clickable {
                            // The chat is opened before showPrev is cleared, both within the same
                            // click.
                            activity.vm.open(c.id)
                            showPrev.value = false
                        }
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                ) {

                    // An empty or whitespace-only title falls back to "Chat".
                    Text(
                        c.title.ifBlank { "Chat" },
                        style = MaterialTheme.typography.bodyLarge,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )

                    // Preview of the most recent non-empty message, flattened to one line
                    c.messages
                        .lastOrNull { it.text.isNotEmpty() }
                        ?.text
                        ?.replace("\n", " ")
                        ?.let {

                            // Whitespace-only text counts as non-empty here; e.g. texts
                            // "hi\nthere" then "" yield preview "hi there", and a chat with no
                            // non-empty message shows only its title.
                            Text(
                                it,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                        }
                }
            }
        }
    }
}
