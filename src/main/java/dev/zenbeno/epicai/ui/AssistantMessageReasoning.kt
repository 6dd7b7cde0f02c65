/*
 * Shows a message's reasoning as small body text in the scheme's onSurfaceVariant colour, with 12
 * dp of padding on every side.
 */
package dev.zenbeno.epicai.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.zenbeno.epicai.Msg

internal class AssistantMessageReasoning(
    private val msg: Msg,
    private val scheme: ColorScheme,
) {

    @Composable
    operator fun invoke() {
        // Trimming drops leading and trailing whitespace and newlines, so only the padding sets
        // the gap around the text.
        Text(
            msg.reasoning.trim(),
            Modifier.padding(12.dp),
            color = scheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
