package dev.zenbeno.epicai.ui

import androidx.compose.runtime.MutableState
import dev.zenbeno.epicai.Chat
import dev.zenbeno.epicai.Haptics

/**
 * Open [chat]'s long-press menu.
 */
internal fun SetChatMenuFor(
    chat: Chat,
    menuFor: MutableState<Chat?>,
): () -> Unit = {
    Haptics.click()
    menuFor.value = chat
}
