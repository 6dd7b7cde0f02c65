/*
 * Renders a "Last chat" chip whose click opens the first chat in prev through the view model.
 */
package dev.zenbeno.epicai.assist

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.History
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import dev.zenbeno.epicai.Chat

internal class LastChatChip(
    private val activity: AssistActivity,
    private val prev: List<Chat>
) {
    @Composable
    operator fun invoke() {
        // prev.first() throws on an empty list, so prev must be non-empty when clicked; the lambda
        // is rebuilt whenever activity or prev changes.
        Chip(
            "Last chat",
            Icons.Rounded.History,
            remember(activity, prev) { { activity.vm.open(prev.first().id) } }
        )
    }
}
