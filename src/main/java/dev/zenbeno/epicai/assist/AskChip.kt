/*
 * Renders a chip labelled "Ask about this screen" whose click calls the view model's send with an
 * empty string and two true flags, remembered per activity.
 */
package dev.zenbeno.epicai.assist

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class AskChip(
    private val activity: AssistActivity
) {
    @Composable
    operator fun invoke() {
        Chip(
            "Ask about this screen",
            Icons.Outlined.Visibility,
            remember(activity) { { activity.vm.send("", true, true) } }
        )
    }

}
