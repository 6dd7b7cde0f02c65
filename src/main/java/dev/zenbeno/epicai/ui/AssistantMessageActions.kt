/*
 * Renders the action row under an assistant reply: thumbs up, thumbs down, share, copy and a
 * dropdown of further actions. The class keeps no state of its own. Clicks write into MutableState
 * objects held by the caller: down after a new negative rating, shareRange when the reply is found
 * in the chat, and menu to open or close the dropdown. The dropdown body comes from
 * AssistantMenuContent, which gets the same menu and details states and the last flag.
 */
package dev.zenbeno.epicai.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import dev.zenbeno.epicai.ChatViewModel
import dev.zenbeno.epicai.Haptics
import dev.zenbeno.epicai.Msg
import kotlinx.coroutines.CoroutineScope
import kotlin.ranges.IntRange

internal class AssistantMessageActions(
    private val model: ChatViewModel,
    private val msg: Msg,
    private val context: Context,
    private val manager: ClipboardManager,
    private val scheme: ColorScheme,
    private val down: MutableState<Boolean>,
    private val shareRange: MutableState<IntRange?>,
    private val menu: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val last: Boolean,
    private val details: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke(
        visibilityScope: AnimatedVisibilityScope,
    ) {
        Row(
            modifier = Modifier.padding(top = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each click handler is wrapped in remember, keyed on the values it captures. The same
            // lambda is reused across recompositions until one of those keys changes.
            IconButton(
                onClick = remember(model, msg) { { model.rate(msg, 1) } },
            ) { GoodAnswerIcon(msg, scheme) }
            IconButton(
                onClick = remember(msg, model) {
                    {
                        // The old rating is read before rate runs, so down is set only when the
                        // message was not already at -1. With a rating of 0 or 1 the flag turns
                        // on, while a repeated downvote leaves it untouched.
                        val was = msg.rating
                        model.rate(msg, -1)
                        if (was != -1) down.value = true
                    }
                },
            ) { BadAnswerIcon(msg, scheme) }
            IconButton(
                onClick = remember(model, msg, context) {
                    { shareMessage(model, msg, context, shareRange) }
                },
            ) { ShareIcon(scheme) }
            IconButton(
                onClick = remember(manager, msg, context) { { copyMessage(manager, msg, context) } },
            ) { CopyIcon(scheme) }
            Box(contentAlignment = Alignment.TopStart) {
                IconButton(
                    onClick = remember { { menu.value = true } },
                ) { MoreIcon(scheme) }
                DropdownMenu(
                    expanded = menu.value,
                    onDismissRequest = remember { { menu.value = false } },
                    containerColor = solidSurface(),
                    content = { AssistantMenuContent(model, msg, scope, context, last, scheme, menu, details)(this) },
                )
            }
        }
    }

    private fun shareMessage(
        model: ChatViewModel,
        msg: Msg,
        context: Context,
        shareRange: MutableState<IntRange?>,
    ) {
        // indexOf gives -1 when the message is not in the chat list, which sends control to the
        // fallback branch below.
        val index = model.chat.messages.indexOf(msg)
        if (index >= 0) {
            // If the reply directly follows a user turn, that prompt is pulled into the range. For
            // a reply at index 3 after a user message at 2, the range becomes 2..4.
            val start =
                if (index > 0 && model.chat.messages[index - 1].role == "user") {
                    index - 1
                } else {
                    index
                }
            val end = index + 1
            shareRange.value = start..end
        } else {
            // The message is not in the chat: share its text alone.
            sendText(context, null, msg.text)
        }
    }

    private fun copyMessage(
        manager: ClipboardManager,
        msg: Msg,
        context: Context,
    ) {
        // The haptic tick fires before the clipboard write, and the toast then confirms the copy.
        Haptics.tick()
        manager.setText(AnnotatedString(msg.text))
        Toast.makeText(context, "Copied", Toast.LENGTH_SHORT).show()
    }
}
