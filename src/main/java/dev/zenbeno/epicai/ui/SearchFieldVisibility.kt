/*
 * Animates the search field in or out as the shared searching flag changes, passing the query
 * state through to SearchFieldContent.
 */
package dev.zenbeno.epicai.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** `AnimatedVisibility` container for the search field: fades, expands and slides in. */
@Composable
internal fun SearchFieldVisibility(
    searching: MutableState<Boolean>,
    query: MutableState<String>,
) {
    // The fade waits 60 ms while the springs start at once; the slide begins at minus half the
    // height, so a 56-pixel field starts 28 pixels higher.
    val searchEnter =
        fadeIn(animationSpec = tween(260, delayMillis = 60)) +
            expandVertically(spring(stiffness = 400f, dampingRatio = 0.8f)) +
            slideInVertically(spring(stiffness = 400f, dampingRatio = 0.8f)) { -it / 2 }
    // Exit uses fixed tweens: the fade ends at 160 ms, and the shrink and slide end at 220 ms.
    val searchExit =
        fadeOut(tween(160)) +
            shrinkVertically(tween(220)) +
            slideOutVertically(tween(220)) { -it / 2 }
    AnimatedVisibility(visible = searching.value, enter = searchEnter, exit = searchExit) {
        // Content leaves composition after exit, so its focus effect runs again on the next show.
        SearchFieldContent(query = query)
    }
}
