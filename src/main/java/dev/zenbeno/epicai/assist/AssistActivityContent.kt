/*
 * Renders the assist overlay in Compose. In live mode it shows the full-screen LiveScreen;
 * otherwise it shows a rounded card that slides up from the bottom over a backdrop that dismisses
 * on tap. AssistActivityContent owns the card's visibility flag and hands it to
 * activity.assistStart for each new chat. It also wraps finishing in a lambda that lets the exit
 * animation play before the activity closes. AssistSurfaceContent fills the card with a header
 * holding new-chat and history buttons, then either the message list or example prompt chips, then
 * a compact input bar. Both classes read and drive state through activity.vm and share the mic
 * launcher from rememberWithMic.
 */
package dev.zenbeno.epicai.assist

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.Lightbulb
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope

import dev.zenbeno.epicai.ChatRepo
import dev.zenbeno.epicai.R
import dev.zenbeno.epicai.rememberWithMic
import dev.zenbeno.epicai.ui.Appear
import dev.zenbeno.epicai.ui.ConsentDialog
import dev.zenbeno.epicai.ui.EpicMark
import dev.zenbeno.epicai.ui.InputBar
import dev.zenbeno.epicai.ui.LiveScreen
import dev.zenbeno.epicai.ui.MessageList
import dev.zenbeno.epicai.ui.solidSurface
import kotlinx.coroutines.launch

/**
 * Wraps the activity so its root UI can be called like a composable function; all state it reads
 * comes from activity.vm or is remembered inside invoke.
 */
internal class AssistActivityContent(
    private val activity: AssistActivity,
) {
    @Composable
    operator fun invoke() {
        // Created once here and passed to assistStart, LiveScreen and the card surface, so all of
        // them share one mic launcher.
        val launchWithMic = rememberWithMic()

        // The callback given to the consent dialog finishes the activity directly, skipping the
        // delayed finish defined below.
        ConsentDialog({ activity.finish() })

        // Drives the slide/fade animation of the bottom-anchored card.
        val visibleState = remember { mutableStateOf(false) }
        // The State object is kept separately because assistStart receives visibleState itself and
        // sets it, while this delegate lets the code below read and write the same value.
        var visible by visibleState

        // Shows the card, and listens when asked (AssistStart). Keyed by the chat, which
        // onNewIntent replaces, so a new invocation runs the start again.
        LaunchedEffect(activity.vm.chat) { activity.assistStart(launchWithMic, visibleState) }

        // Slides the card out before finishing when it is showing; otherwise
        // finishes right away.
        val finish: () -> Unit = remember(activity) {
            {
                // Reads visible through the delegate at call time, so this lambda, remembered once
                // per activity, still sees the current flag.
                if (visible) {
                    visible = false
                    // The 280 ms wait outlasts the longest exit animation (260 ms slide and scale,
                    // 220 ms fade), so the card is gone before the window closes. Because it runs
                    // on lifecycleScope, it is cancelled if the activity is destroyed first.
                    activity.lifecycleScope.launch {
                        kotlinx.coroutines.delay(280)
                        activity.finish()
                        // Passing 0, 0 turns off the window's closing transition, so only the
                        // card's own animation is seen.
                        activity.overridePendingTransition(0, 0)
                    }
                } else {
                    // The card is already hidden, so there is nothing to wait for.
                    activity.finish()
                    activity.overridePendingTransition(0, 0)
                }
            }
        }
        // Runs once on first composition and again on each change of minimizeTick; only a tick
        // above 0 finishes the activity.
        LaunchedEffect(activity.vm.minimizeTick) { activity.dismissWhenMinimized(finish) }

        // Live modality keeps the full-screen waveform surface; text is a card.
        if (activity.vm.live) {
            // In this mode the backdrop and card are not composed at all.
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
                // The slide lambdas return the card's full height, so it enters from, and leaves
                // to, just below its resting place. Scaling pivots at bottom centre (0.5, 1),
                // growing from 92% on entry and shrinking to 95% on exit.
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
                    // Horizontal padding is applied before fillMaxWidth, so the card spans the
                    // screen width minus 8 dp on each side.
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
                        // Built and invoked in one expression, so a new AssistSurfaceContent is
                        // made on each recomposition here; its state lives in remember calls, not
                        // fields.
                        AssistSurfaceContent(activity, launchWithMic)()
                    }
                }
            }
        }
    }
}

/**
 * withMic is the function AssistActivityContent got from rememberWithMic, forwarded unchanged to
 * the input bar's onMic.
 */
class AssistSurfaceContent(
    private val activity: AssistActivity,
    private val withMic: (() -> Unit) -> Unit,
) {

    @Composable
    operator fun invoke() {
        // animateContentSize smooths the height change when the history list opens or when the
        // chips give way to the message list.
        Column(
            Modifier.animateContentSize(spring(0.9f, Spring.StiffnessMediumLow))
                .padding(top = 14.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
        ) {
            // Remembered in this composition, so it starts closed whenever the surface re-enters
            // composition; new chat, picking a row and the toggle all change it.
            val menuOpen = remember { mutableStateOf(false) }
            // Past conversations (non-empty, excluding this session's), only the first 8
            val history = ChatRepo.chats.collectAsState().value
                .filter { it.messages.isNotEmpty() && it.id != activity.vm.chat.id }
                .take(8)

            Row(Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp, bottom = 2.dp),
                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                EpicMark(22.dp)
                Text("  epic AI", style = MaterialTheme.typography.titleMedium)
                // The weighted spacer pushes the action buttons to the right edge.
                Spacer(Modifier.weight(1f))
                // Shown only once the current chat has at least one message; besides starting a
                // new chat, it also closes the history menu.
                if (activity.vm.chat.messages.isNotEmpty())
                    IconButton(onClick = { activity.vm.newChat(); menuOpen.value = false }, Modifier.size(40.dp)) {
                        Icon(Icons.Filled.Add, stringResource(R.string.new_chat), Modifier.size(18.dp)) }
                // Hidden when no other non-empty chat exists; MorphIcon switches between the
                // history and close drawables based on menuOpen.
                if (history.isNotEmpty())
                    IconButton(onClick = { menuOpen.value = !menuOpen.value }, Modifier.size(40.dp)) {
                        MorphIcon(menuOpen, openIcon = R.drawable.round_history_24,
                            closeIcon = R.drawable.round_close_24, size = 20.dp) }
            }
            // History list shown below the header while the toggle is open
            AnimatedVisibility(visible = menuOpen.value && history.isNotEmpty()) {
                // The visibility test also checks history. If the last other chat disappears while
                // menuOpen is true, the list hides but the flag stays set.
                Surface(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp), shape = RoundedCornerShape(24.dp),
                    color = MaterialTheme.colorScheme.surfaceContainerHigh, shadowElevation = 6.dp) {
                    Column(Modifier.padding(vertical = 6.dp)) {
                        // key(chat.id) ties each row's composition to its chat rather than its
                        // position, so rows follow their chats when the list reorders; a blank
                        // title is shown as an ellipsis.
                        history.forEach { chat -> key(chat.id) { Text(chat.title.ifBlank { "…" }, maxLines = 1,
                            style = MaterialTheme.typography.labelLarge,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier
                                .fillMaxWidth().clickable {
                                    // Calls newChat, then open with the picked chat's id, then
                                    // closes the menu, in that order.
                                    activity.vm.newChat(); activity.vm.open(chat.id); menuOpen.value = false }
                                .padding(horizontal = 18.dp, vertical = 11.dp)) } }
                    }
                }
            }

            // Empty session shows example prompts; an ongoing chat shows its messages in a
            // height-bounded box, in reverse layout.
            if (activity.vm.chat.messages.isNotEmpty()) {
                // Caps the message area at 380 dp, so a long chat cannot grow the card past that;
                // reverseLayout anchors the list to its bottom.
                Box(Modifier.heightIn(max = 380.dp),
                    contentAlignment = Alignment.TopStart) { MessageList(activity.vm, reverseLayout = true) }
            } else Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The Appear delays are 260, 340 and 420 ms, 80 ms apart, so the chips appear one
                // after another.
                Appear(delayMs = 260) {
                    // Each prompt chip writes its prompt into vm.input and sends that value with
                    // the same arguments the input bar uses, as if the user had typed and sent it.
                    HintChip(Icons.Filled.Search, stringResource(R.string.example_web),
                        stringResource(R.string.prompt_web)) { activity.vm.input = it; activity.vm.send(activity.vm.input, true, true) }
                }
                Appear(delayMs = 340) {
                    HintChip(Icons.Outlined.Lightbulb, stringResource(R.string.example_explain),
                        stringResource(R.string.prompt_explain)) { activity.vm.input = it; activity.vm.send(activity.vm.input, true, true) }
                }
                // Quick-jump to the most recent conversation
                if (history.isNotEmpty()) Appear(delayMs = 420) {
                    // history.first() is the first chat left after filtering, in ChatRepo's order.
                    // Unlike the menu rows, this chip opens the chat without calling newChat
                    // first.
                    HintChip(Icons.Filled.History, stringResource(R.string.previous_chats), history.first().title) {
                        activity.vm.open(history.first().id) }
                }
            }

            // Compact input bar
            InputBar(activity.vm, onMic = withMic, onSend = { activity.vm.send(activity.vm.input, true, true) },
                Modifier.padding(horizontal = 12.dp, vertical = 10.dp), compact = true)
        }
    }
}
