/*
 * Draws the history icon, with its tint following a state owned by the caller, so toggling that
 * state recolors the icon.
 */
package dev.zenbeno.epicai.assist

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.History
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** The history icon, tinted while the previous-chats panel is open. */
@Composable
fun PreviousChatsIcon(showPrev: MutableState<Boolean>) {
    // Reading showPrev.value here makes Compose recompose the icon when the state changes; the
    // string is its content description.
    Icon(
        Icons.Rounded.History, "Previous chats",
        tint = if (showPrev.value) MaterialTheme.colorScheme.primary
               else MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
