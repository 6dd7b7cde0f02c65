package dev.zenbeno.epicai.assist

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.TouchApp
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

private class DoChip(
    private val activity: AssistActivity
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Chip(
            "Do something",
            Icons.Rounded.TouchApp,
            remember(activity) { { activity.vm.setInput("Open ") } }
        )
    }
}
