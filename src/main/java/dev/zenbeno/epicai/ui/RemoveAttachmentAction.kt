package dev.zenbeno.epicai.ui

import dev.zenbeno.epicai.Attach
import dev.zenbeno.epicai.ChatViewModel

/**
 * Removes a single [attach] entry from [vm] when invoked.
 */
internal class RemoveAttachmentAction(
    private val vm: ChatViewModel,
    private val attach: Attach,
) : () -> Unit {
    override fun invoke() {
        // Removes only this captured entry; other attachments stay untouched.
        vm.removeAttachment(attach)
    }
}
