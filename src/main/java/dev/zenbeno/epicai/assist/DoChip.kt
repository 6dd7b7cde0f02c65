/*
 * Renders a "Do something" chip whose click sets the view model's input to "Open " rather than
 * sending anything.
 */
package dev.zenbeno.epicai.assist

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.TouchApp
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class DoChip(
    private val activity: AssistActivity
) {
    @Composable
    operator fun invoke() {
        // The click overwrites whatever text input already held.
        Chip(
            "Do something",
            Icons.Rounded.TouchApp,
            remember(activity) { { activity.vm.input = "Open " } }
        )
    }
}
