/*
 * Chooses the trailing controls of the input bar from an integer state: a stop button, a send
 * button, or a mic toggle beside a live chip. Stop calls the view model directly and send runs the
 * caller's lambda. The mic click hands the toggle to withMic as a callback, so withMic decides
 * whether and when vm.toggleMic runs.
 */
package dev.zenbeno.epicai.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import dev.zenbeno.epicai.ChatViewModel

/** The right-hand cluster: state 0 shows the stop button, 1 the send button, anything else mic + live. */
@Composable
internal fun AnimatedContentScope.InputBarAnimatedContent(
    state: Int,
    vm: ChatViewModel,
    cs: ColorScheme,
    send: () -> Unit,
    withMic: (() -> Unit) -> Unit,
    fromAssist: Boolean,
    onLive: () -> Unit,
) {
    // Only 0 and 1 are special; every other value, negatives included, falls through to the mic
    // and live row.
    when (state) {
        // remember keyed on vm keeps one click lambda across recompositions until the view model
        // instance changes.
        0 -> IconButton(
            onClick = remember(vm) { { vm.stop() } },
            modifier = Modifier
                .clip(CircleShape)
                .background(cs.primary),
        ) { StopIcon(cs) }

        1 -> IconButton(
            onClick = remember(send) { { send() } },
            modifier = Modifier
                .clip(CircleShape)
                .background(cs.primary),
        ) { SendIcon(cs) }

        else -> Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The mic background fades over 250 ms to primaryContainer while vm.listening is true
            // and back to transparent when it turns false.
            val micBg by animateColorAsState(
                if (vm.listening) cs.primaryContainer else Color.Transparent,
                tween(250), label = "mic",
            )
            // fromAssist is a key so a changed flag rebuilds the lambda instead of keeping the old
            // captured value.
            IconButton(
                onClick = remember(withMic, vm, fromAssist) { { withMic { vm.toggleMic(fromAssist) } } },
                modifier = Modifier
                    .clip(CircleShape)
                    .background(micBg),
            ) { MicIcon(vm, cs) }

            // The live chip passes the same 22 dp rounded shape to its Surface and to bounceClick,
            // and clicking it calls onLive.
            Surface(
                shape = RoundedCornerShape(22.dp),
                color = cs.surfaceContainerHighest,
                modifier = Modifier
                    .padding(start = 4.dp)
                    .bounceClick(shape = RoundedCornerShape(22.dp), onClick = onLive),
            ) { LiveLabel(cs) }
        }
    }
}
