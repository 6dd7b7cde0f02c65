package dev.zenbeno.epicai.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import dev.zenbeno.epicai.ChatViewModel
import dev.zenbeno.epicai.Msg

/** One message inside the AnimatedVisibility: a user bubble or the assistant's reply. */
@Composable
internal fun AnimatedVisibilityScope.MessageItemContent(
    user: Boolean,
    m: Msg,
    vm: ChatViewModel,
    index: Int,
    msgs: List<Msg>,
) {
    // Only the last message in msgs is flagged to AssistantMessage as latest; an assistant message
    // anywhere else gets false.
    if (user) UserBubble(m)
    else AssistantMessage(vm, m, index == msgs.lastIndex)
}
