/*
 * Picks the input bar's placeholder label from vm.listening and shows it through AnimatedContent,
 * so switching between the two labels is animated.
 */
package dev.zenbeno.epicai.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import dev.zenbeno.epicai.ChatViewModel

// The input bar's idle hint; crossfades when the label changes.
@Composable
internal fun AnimatedVisibilityScope.InputHint(vm: ChatViewModel, cs: ColorScheme) {
    val hint = if (vm.listening) "Listening…" else "Ask epic AI"
    // The new label fades in over 200 ms while the old one fades out in 120 ms, so the old text
    // clears first.
    AnimatedContent(
        targetState = hint,
        transitionSpec = { fadeIn(tween(200)) togetherWith fadeOut(tween(120)) },
        label = "hint",
    ) { h ->
        Text(
            h, color = cs.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge
        )
    }
}
