package dev.zenbeno.epicai.assist

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import dev.zenbeno.epicai.MainActivity
import dev.zenbeno.epicai.rememberWithMic
import dev.zenbeno.epicai.ui.ConsentDialog
import dev.zenbeno.epicai.ui.LiveScreen
import dev.zenbeno.epicai.ui.solidSurface
import kotlinx.coroutines.launch

/**
 * Passed as the activity's composable content; it holds the activity to reach its view model and
 * to finish it.
 */
internal class AssistActivityContent(
    private val activity: AssistActivity,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val launchWithMic = rememberWithMic()

        // Declining consent finishes the activity directly, with no exit animation.
        ConsentDialog({ activity.finish() })

        // Drives the slide/fade animation of the bottom-anchored card.
        var visible by remember { mutableStateOf(false) }

        LaunchedEffect(Unit) {
            // Pending launches are taken once per composition of this content, before pendingStart
            // is read.
            val launches = MainActivity.consumePendingLaunches()
            when (AppPreferences.pendingStart) {
                MainActivity.START_VOICE -> {
                    AppPreferences.pendingStart = null
                    activity.vm.pendingHold = false
                    // The mic prompt only shows when at most one launch is pending; startLive runs
                    // either way, not waiting for the grant.
                    if (launches <= 1 && !PermissionChecker.isMicGranted(activity)) launchWithMic {}
                    activity.vm.startLive()
                    visible = true
                }
                MainActivity.START_VOICE_HOLD -> {
                    AppPreferences.pendingStart = null
                    // Show the card first, then let the live pipeline connect.
                    activity.vm.pendingHold = true
                    // pendingHold is set before connectLive and the card is shown before listening
                    // starts, so a hold launch never waits on the mic grant to appear.
                    activity.vm.connectLive()
                    visible = true
                    if (PermissionChecker.isMicGranted(activity)) {
                        activity.vm.beginLiveListening()
                    } else {
                        // Listening starts only from the grant callback when the mic is not yet
                        // granted.
                        launchWithMic { activity.vm.beginLiveListening() }
                    }
                }
                else -> {
                    // START_TEXT is cleared and moves input to its active state; any other value
                    // is kept as is.
                    if (AppPreferences.pendingStart == MainActivity.START_TEXT) {
                        AppPreferences.pendingStart = null
                        activity.vm.onInputActivated()
                    }
                    // With more than one pending launch the card stays hidden; finish then closes
                    // the activity at once, since visible is false.
                    visible = launches <= 1
                }
            }
        }

        // Slides the card out before finishing when it is showing; otherwise
        // finishes right away.
        val finish: () -> Unit = remember(activity) {
            {
                if (visible) {
                    visible = false
                    activity.lifecycleScope.launch {
                        // 280 ms covers the longest exit part (260 ms slide and scale), so the
                        // card is gone before the activity closes.
                        kotlinx.coroutines.delay(280)
                        activity.finish()
                        // Zero resources turn off the window transition, so the Compose exit
                        // animation is the only one seen.
                        activity.overridePendingTransition(0, 0)
                    }
                } else {
                    activity.finish()
                    activity.overridePendingTransition(0, 0)
                }
            }
        }
        // Runs once on first composition and again on each change of minimizeTick, so a tick value
        // finishes the activity.
        LaunchedEffect(activity.vm.minimizeTick) { finish() }

        // Live modality keeps the full-screen waveform surface; text is a card.
        if (activity.vm.live) {
            // Live mode shows no card and no outside-tap scrim, so visible and its animation have
            // no effect there.
            LiveScreen(activity.vm, launchWithMic)
        } else {
            // Tapping outside the card dismisses; the card consumes its own taps.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                    ) { finish() },
                contentAlignment = Alignment.TopStart,
            ) {
                // Anchored to the bottom; the slide offset is the full card height, so it enters
                // and leaves from below the screen edge.
                AnimatedVisibility(
                    visible = visible,
                    modifier = Modifier.align(Alignment.BottomCenter),
                    enter = slideInVertically(spring(0.78f, 200f)) { it } +
                            fadeIn(tween(260)) +
                            scaleIn(spring(0.8f, 400f), 0.92f, TransformOrigin(0.5f, 1f)),
                    exit = slideOutVertically(tween(260)) { it } +
                            fadeOut(tween(220)) +
                            scaleOut(tween(260), 0.95f, TransformOrigin(0.5f, 1f)),
                ) {
                    Surface(
                        // imePadding lifts the card with the keyboard;
                        // navigationBarsPadding keeps it clear of the navigation bar.
                        modifier = Modifier
                            .padding(horizontal = 8.dp)
                            .padding(bottom = 6.dp)
                            .fillMaxWidth()
                            .imePadding()
                            .navigationBarsPadding()
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                            ) { /* consume taps so they don't fall through to the scrim */ },
                        shape = RoundedCornerShape(32.dp),
                        color = solidSurface(),
                        contentColor = MaterialTheme.colorScheme.onSurface,
                        tonalElevation = 0.dp,
                        shadowElevation = 18.dp,
                        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
                    ) {
                        AssistSurfaceContent(activity, launchWithMic)
                    }
                }
            }
        }
    }
}
