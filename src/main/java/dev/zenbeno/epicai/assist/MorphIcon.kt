package dev.zenbeno.epicai.assist

import androidx.annotation.DrawableRes
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import dev.zenbeno.epicai.R

/** The history toggle's icon: openIcon while closed, cross-fading to closeIcon while open. */
@Composable
fun MorphIcon(state: MutableState<Boolean>, @DrawableRes openIcon: Int, @DrawableRes closeIcon: Int, size: Dp) {
    // Keyed on state.value, so each toggle cross-fades the icon. Both icons carry the same
    // previous-chats description.
    Crossfade(state.value, label = "morph") { open ->
        Icon(painterResource(if (open) closeIcon else openIcon), stringResource(R.string.previous_chats),
            Modifier.size(size))
    }
}
