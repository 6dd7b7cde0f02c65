package dev.zenbeno.epicai.ui

import dev.zenbeno.epicai.Chat
import dev.zenbeno.epicai.ChatViewModel

/**
 * Select [chat], then close the drawer via [close].
 */
internal fun OpenChatAndClose(
    model: ChatViewModel,
    chat: Chat,
    close: () -> Unit,
): () -> Unit = {
    model.open(chat.id)
    close()
}
