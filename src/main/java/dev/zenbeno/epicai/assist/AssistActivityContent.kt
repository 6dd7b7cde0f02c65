package dev.zenbeno.epicai.assist

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import dev.zenbeno.epicai.ChatRepo
import dev.zenbeno.epicai.R
import dev.zenbeno.epicai.ui.Appear
import dev.zenbeno.epicai.ui.EpicMark
import dev.zenbeno.epicai.ui.InputBar
import dev.zenbeno.epicai.ui.MessageList

class AssistActivityContent(
    private val activity: AssistActivity,
    private val withMic: (() -> Unit) -> Unit,
) {

    @Composable
    operator fun invoke() {
        // Content size is animated so switching between hints, history and messages resizes the
        // panel smoothly instead of jumping.
        Column(
            Modifier.animateContentSize(spring(0.9f, Spring.StiffnessMediumLow))
                .padding(top = 14.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
        ) {
            // The toggle lives only in this composition, so reopening the screen always starts
            // with the history list closed.
            val menuOpen = remember { mutableStateOf(false) }
            // Past conversations (non-empty, excluding this session's), only the first 8
            val history = ChatRepo.chats.collectAsState().value
                .filter { it.messages.isNotEmpty() && it.id != activity.vm.chat.id }
                .take(8)

            Row(Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp, bottom = 2.dp),
                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                EpicMark(22.dp)
                Text("  epic AI", style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.weight(1f))
                if (activity.vm.chat.messages.isNotEmpty())
                    // Starting a new chat also closes the history menu, so the header and list
                    // stay in sync after the session resets.
                    IconButton(onClick = { activity.vm.newChat(); menuOpen.value = false }, Modifier.size(40.dp)) {
                        Icon(Icons.Filled.Add, stringResource(R.string.new_chat), Modifier.size(18.dp)) }
                // The history toggle is hidden when the filtered list is empty, and the list below
                // also checks emptiness, so a stale open state never shows an empty panel.
                if (history.isNotEmpty())
                    IconButton(onClick = { menuOpen.value = !menuOpen.value }, Modifier.size(40.dp)) {
                        MorphIcon(menuOpen, openIcon = R.drawable.round_history_24,
                            closedIcon = R.drawable.round_close_24, size = 20.dp) }
            }
            // History list shown below the header while the toggle is open
            AnimatedVisibility(visible = menuOpen.value && history.isNotEmpty()) {
                Surface(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp), shape = RoundedCornerShape(24.dp),
                    color = MaterialTheme.colorScheme.surfaceContainerHigh, shadowElevation = 6.dp) {
                    Column(Modifier.padding(vertical = 6.dp)) {
                        // Rows are keyed by chat id so recomposition follows each conversation
                        // when the list reorders; a blank title shows as an ellipsis instead of an
                        // empty row.
                        history.forEach { st -> key(st.id) { Text(st.title.ifBlank { "…" }, maxLines = 1,
                            style = MaterialTheme.typography.labelLarge,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier
                                .fillMaxWidth().clickable {
                                    // The current session is replaced with a new chat before the
                                    // picked one is opened, then the menu is closed so it doesn't
                                    // stay over the loaded conversation.
                                    activity.vm.newChat(); activity.vm.openHistory(st); menuOpen.value = false }
                                .padding(horizontal = 18.dp, vertical = 11.dp)) } }
                    }
                }
            }

            // Empty session shows example prompts; an ongoing chat shows its messages in a
            // height-bounded box, in reverse layout.
            if (activity.vm.chat.messages.isNotEmpty()) {
                // The message area is capped at 380 dp so the compact overlay stays short; with
                // reverse layout the newest messages sit at the bottom edge of that box.
                Box(Modifier.heightIn(max = 380.dp),
                    contentAlignment = Alignment.TopStart) { MessageList(activity.vm, reverseLayout = true) }
            } else Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The staggered delays (260, 340, 420 ms) make the chips appear one after another,
                // each 80 ms apart.
                Appear(delayMillis = 260) {
                    // Tapping an example writes its prompt into the input and sends it at once,
                    // using the same send call as the input bar.
                    HintChip(Icons.Filled.Search, stringResource(R.string.example_web),
                        stringResource(R.string.prompt_web)) { activity.vm.input = it; activity.vm.send("", true, true) }
                }
                Appear(delayMillis = 340) {
                    HintChip(Icons.Outlined.Lightbulb, stringResource(R.string.example_explain),
                        stringResource(R.string.prompt_explain)) { activity.vm.input = it; activity.vm.send("", true, true) }
                }
                // Quick-jump to the most recent conversation
                if (history.isNotEmpty()) Appear(delayMillis = 420) {
                    // This uses the first entry of the already filtered list, so it never points
                    // at the current session or an empty chat.
                    HintChip(Icons.Filled.History, stringResource(R.string.previous_chats), history.first().title) {
                        activity.vm.openHistory(history.first()) }
                }
            }

            // Compact input bar
            InputBar(activity.vm, onMic = withMic, onSend = { activity.vm.send("", true, true) },
                Modifier.padding(horizontal = 12.dp, vertical = 10.dp), compact = true)
        }
    }
}
