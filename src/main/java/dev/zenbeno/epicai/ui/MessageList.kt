/*
 * Draws the conversation. MessageList lays out vm.chat.messages in a LazyColumn and hands each
 * message, with its index, to MessageItemContent. AssistantMessage draws one reply: the streamed
 * text types in through reveal, and the actions and dialogs appear once it is finished. Following
 * the newest message rests on two flags kept per chat, follow and programmatic. One effect passes
 * both flags to MessageListFollowCollector, and the other reads follow and sets programmatic
 * around its own scrolls. AssistantMessage owns the dialog flags and a main-thread scope and
 * passes them to AssistantMessageActions. Each dialog is shown while its flag is set and clears
 * that flag to close.
 */
package dev.zenbeno.epicai.ui

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.Psychology
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import dev.zenbeno.epicai.ChatViewModel
import dev.zenbeno.epicai.Consent
import dev.zenbeno.epicai.Feedback
import dev.zenbeno.epicai.Msg
import dev.zenbeno.epicai.Pic
import dev.zenbeno.epicai.Pics
import dev.zenbeno.epicai.Shares
import dev.zenbeno.epicai.SiteTools
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.DateFormat
import java.util.Date
import java.util.Locale

/**
 * The conversation. It follows the newest message while you stay there; dragging away stops that
 * until you come back. Reversed (the assistant sheet), the newest message sits at the bottom edge.
 */
@Composable
fun MessageList(vm: ChatViewModel, modifier: Modifier = Modifier, reverseLayout: Boolean = false) {
    val msgs = vm.chat.messages
    // State per chat, so another chat opens at its newest message and follows it.
    val state = remember(vm.chat) { LazyListState(if (reverseLayout) 0 else msgs.lastIndex.coerceAtLeast(0)) }
    // follow starts true, so a newly opened chat tracks its newest message. programmatic is true
    // only while the effect below scrolls the list itself.
    val follow = remember(vm.chat) { mutableStateOf(true) }
    val programmatic = remember(vm.chat) { mutableStateOf(false) }
    // True only while a finger is dragging the list, not during the fling that can follow.
    val dragged by state.interactionSource.collectIsDraggedAsState()
    // True when the list can still move toward the newest end. That is forward in the normal
    // layout and backward when reversed, where the newest message is item 0.
    val away = { if (reverseLayout) state.canScrollBackward else state.canScrollForward }
    LaunchedEffect(state) {
        // Only a scroll leaves the newest end; content growing past it while idle is followed below.
        snapshotFlow { away() to dragged }.filter { !it.first || state.isScrollInProgress }
            .collect(MessageListFollowCollector(programmatic, follow))
    }
    LaunchedEffect(state) {
        // A new message, a longer last one or content growing past the end moves the list to the
        // newest end while following.
        snapshotFlow { Triple(msgs.size, msgs.lastOrNull()?.let { it.text.length + it.reasoning.length + it.pics.size + it.chips.size }, away()) }
            .collect {
                // A scroll that is already running, such as the user's, is never overridden, and
                // an empty chat has nothing to scroll to.
                if (follow.value && msgs.isNotEmpty() && !state.isScrollInProgress) {
                    // Set around the jump and reset in finally, even if the scroll is cancelled.
                    // The follow collector, which also gets this flag, can then tell this scroll
                    // apart.
                    programmatic.value = true
                    try {
                        if (reverseLayout) state.scrollToItem(0)
                        else {
                            state.scrollToItem(msgs.lastIndex)
                            // scrollToItem lines up the last item's top with the viewport. The
                            // large scrollBy then moves on to its bottom, and the list stops at
                            // the end of its content, so a tall last message shows its newest
                            // lines.
                            state.scrollBy(1_000_000f)
                        }
                    } finally { programmatic.value = false }
                }
            }
    }
    LazyColumn(
        modifier,
        state = state,
        reverseLayout = reverseLayout,
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Reversed, item 0 is the newest message; index is always the message's place in the chat.
        items(msgs.size, key = { System.identityHashCode(msgs[if (reverseLayout) msgs.lastIndex - it else it]) }) { k ->
            val index = if (reverseLayout) msgs.lastIndex - k else k
            val m = msgs[index]
            // Starting at false with a target of true makes AnimatedVisibility play the enter
            // animation when the item is composed.
            val seen = remember { MutableTransitionState(false).apply { targetState = true } }
            // The item fades in and slides up from one sixth of its own height below its place.
            AnimatedVisibility(seen, enter = fadeIn(tween(260)) + slideInVertically(tween(320)) { it / 6 }) {
                // The first argument tells MessageItemContent whether this is the user's message;
                // index is the message's place in msgs.
                MessageItemContent(m.role == "user", m, vm, index, msgs)
            }
        }
    }
}

/** What you sent: the attachments as thumbs above the text, right-aligned. */
@Composable
fun UserBubble(m: Msg) {
    val cs = MaterialTheme.colorScheme
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.End) {
        if (m.attachments.isNotEmpty()) {
            // Attachments sit in one row that scrolls sideways rather than wrapping, above the
            // text.
            Row(Modifier.padding(bottom = 6.dp).horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                m.attachments.forEach { AttachThumb(it, 72.dp) }
            }
        }
        // The 6 dp bottom-end corner points the bubble toward the right edge, where user messages
        // are aligned.
        Surface(Modifier.widthIn(max = 320.dp), shape = RoundedCornerShape(22.dp, 22.dp, 6.dp, 22.dp), color = cs.primaryContainer) {
            Text(m.text, Modifier.padding(horizontal = 16.dp, vertical = 10.dp), color = cs.onPrimaryContainer, style = MaterialTheme.typography.bodyLarge)
        }
    }
}

/**
 * A reply: its reasoning, what it is doing, the answer, drawn pictures and chips, the screen and
 * carry-on prompts, and, once it is done, the actions and the dialogs they open.
 */
@Composable
fun AssistantMessage(vm: ChatViewModel, m: Msg, latest: Boolean) {
    val cs = MaterialTheme.colorScheme
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // What the actions start outlives a closing menu or dialog, and comes back to the main thread
    // for its toasts and share sheets.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    // Per-message UI flags shared with AssistantMessageActions. shareRange holds the message range
    // to share and is null while its dialog is closed.
    val down = remember { mutableStateOf(false) }
    val shareRange = remember { mutableStateOf<IntRange?>(null) }
    val menu = remember { mutableStateOf(false) }
    val details = remember { mutableStateOf(false) }
    // Only the newest message can be streaming, and only while the view model is still sending.
    val streaming = latest && vm.sending
    val r = reveal(m.text, streaming)
    // animateContentSize is added only while the reveal is active, so growth during streaming is
    // smoothed and later size changes are not animated.
    Column(Modifier.fillMaxWidth().then(if (r.active) Modifier.animateContentSize() else Modifier)) {
        m.screenNote?.let {
            Row(Modifier.padding(bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Rounded.Visibility, null, Modifier.size(15.dp), tint = cs.onSurfaceVariant)
                Spacer(Modifier.width(6.dp))
                Text(it, color = cs.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
            }
        }
        // The header shows a running label only while this reply streams and is still in its
        // thinking phase.
        if (m.reasoning.isNotBlank()) Reasoning(m, streaming && m.thinking)
        // What the reply is doing right now; "Thinking…" until it has something to say.
        if (m.status != null || m.thinking) {
            Row(Modifier.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(14.dp), color = cs.primary, strokeWidth = 2.dp)
                Spacer(Modifier.width(10.dp))
                Text(m.status ?: "Thinking…", color = cs.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            }
        }
        when {
            // Nothing is drawn while the revealed text is empty. An askScreen reply shows its
            // permission card in place of the answer, and an error shows the full m.text in the
            // error colours.
            r.text.isEmpty() -> {}
            m.askScreen != null -> AskScreenCard(vm, m)
            m.error -> Surface(shape = RoundedCornerShape(16.dp), color = cs.errorContainer) {
                Text(m.text, Modifier.padding(horizontal = 14.dp, vertical = 10.dp), color = cs.onErrorContainer, style = MaterialTheme.typography.bodyLarge)
            }
            else -> Markdown(r.text, fade = r.fade)
        }
        // Each drawn picture loads its own bitmap and shows up once it is ready.
        m.pics.forEach { DrawnPicture(it) }
        if (m.chips.isNotEmpty()) Chips(m.chips)
        if (m.resume != null) {
            // Shown while the message carries resume data, and disabled while any send is running.
            FilledTonalButton(onClick = { vm.continueControl(m) }, enabled = !vm.sending, modifier = Modifier.padding(top = 8.dp)) { Text("Carry on") }
        }
        // Actions appear only after streaming ends, for non-empty replies that are not
        // screen-permission requests, so they fade in as the reply finishes.
        AnimatedVisibility(!streaming && m.text.isNotEmpty() && m.askScreen == null, enter = fadeIn() + expandVertically(), exit = fadeOut() + shrinkVertically()) {
            // AssistantMessageActions returns a function of the AnimatedVisibility scope, which is
            // invoked here with this.
            AssistantMessageActions(vm, m, context, clipboard, cs, down, shareRange, menu, scope, latest, details)(this)
        }
    }
    // The dialogs are drawn outside the Column, each while its flag is set. The same flags are
    // handed to AssistantMessageActions above.
    shareRange.value?.let { ShareRangeDialog(vm, it, shareRange, scope) }
    if (down.value) BadAnswerDialog(down, scope)
    if (details.value) DetailsDialog(m, details)
}

/** A share sheet for plain text, with a subject where the target takes one. */
fun sendText(ctx: Context, subject: String?, text: String) {
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    if (subject != null) send.putExtra(Intent.EXTRA_SUBJECT, subject)
    // FLAG_ACTIVITY_NEW_TASK lets the chooser start from a context that is not an activity. The
    // chooser is shown without a title.
    ctx.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

// While a reply streams, the shown part catches up with what has arrived a few characters a frame
// and its newest characters fade in; a finished reply shows whole.
@Composable
private fun reveal(text: String, streaming: Boolean): Reveal {
    // A streaming reply starts at 0 characters so it types in; a finished one starts fully shown.
    // The count is remembered across recompositions.
    var shown by remember { mutableIntStateOf(if (streaming) 0 else text.length) }
    // rememberUpdatedState lets the running loop see the latest length without restarting the
    // effect.
    val target by rememberUpdatedState(text.length)
    LaunchedEffect(streaming) {
        // Advances once per frame, by at least 3 characters or a fifth of the gap. For example,
        // 100 behind moves 20, then 16, then 12, so large gaps close fast while small ones run 3 a
        // frame. minOf keeps shown from passing target.
        if (streaming) snapshotFlow { target }.collect {
            while (shown < target) {
                withFrameNanos { }
                shown = minOf(target, shown + maxOf(3, (target - shown) / 5))
            }
        }
    }
    // While streaming, this returns the shown prefix with 24 as the fade value, and Markdown
    // receives both. Once streaming stops, the whole text is returned with no fade, whatever shown
    // had reached.
    return if (streaming) Reveal(text.take(shown), 24, true) else Reveal(text, 0, false)
}

// The reasoning folds away under a header; it opens on a tap.
@Composable
private fun Reasoning(m: Msg, thinking: Boolean) {
    val cs = MaterialTheme.colorScheme
    // Local to each reply and closed at first, so the reasoning stays folded until the header is
    // tapped.
    var open by remember { mutableStateOf(false) }
    Column(Modifier.padding(bottom = 6.dp)) {
        Row(
            Modifier.clip(RoundedCornerShape(12.dp)).clickable { open = !open }.padding(horizontal = 4.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Rounded.Psychology, null, Modifier.size(18.dp), tint = cs.onSurfaceVariant)
            Spacer(Modifier.width(6.dp))
            Text(if (thinking) "Reasoning…" else "Reasoning", color = cs.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
            Icon(if (open) Icons.Rounded.ExpandLess else Icons.Rounded.ExpandMore, if (open) "Hide reasoning" else "Show reasoning", Modifier.size(18.dp), tint = cs.onSurfaceVariant)
        }
        AnimatedVisibility(open, enter = fadeIn() + expandVertically(), exit = fadeOut() + shrinkVertically()) {
            // AssistantMessageReasoning returns a composable that is invoked in place inside the
            // surface.
            Surface(shape = RoundedCornerShape(14.dp), color = cs.surfaceContainer) { AssistantMessageReasoning(m, cs)() }
        }
    }
}

// The reply asks leave to read the screen for the prompt it stands in for.
@Composable
private fun AskScreenCard(vm: ChatViewModel, m: Msg) {
    val cs = MaterialTheme.colorScheme
    Surface(shape = RoundedCornerShape(18.dp), color = cs.surfaceContainerHigh) {
        Column(Modifier.padding(16.dp)) {
            Text(m.text, color = cs.onSurface, style = MaterialTheme.typography.bodyLarge)
            // Disabled while any message is sending. vm.allowScreenOnce receives the message this
            // card stands in for.
            Button(onClick = { vm.allowScreenOnce(m) }, enabled = !vm.sending, modifier = Modifier.padding(top = 12.dp)) { Text("Allow once") }
        }
    }
}

@Composable
private fun DrawnPicture(p: Pic) {
    // The bitmap loads off the main thread and reloads only when p.id changes. 1024 is passed
    // through to Pics.bitmap, and nothing is drawn until the bitmap arrives.
    val bitmap by produceState<android.graphics.Bitmap?>(null, p.id) { value = withContext(Dispatchers.IO) { Pics.bitmap(p.id, 1024) } }
    // The picture keeps its recorded shape; for example, w 1024 and h 768 give 1.33. A missing or
    // zero size falls back to a square.
    val ratio = if (p.w > 0 && p.h > 0) p.w.toFloat() / p.h else 1f
    bitmap?.let {
        Image(
            it.asImageBitmap(), p.prompt,
            Modifier.padding(top = 8.dp).fillMaxWidth().aspectRatio(ratio).clip(RoundedCornerShape(16.dp)),
            contentScale = ContentScale.Crop,
        )
    }
}

// A chip carrying a link (after SiteTools.CHIP_LINK) opens it on a tap.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Chips(chips: List<String>) {
    val cs = MaterialTheme.colorScheme
    val context = LocalContext.current
    FlowRow(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        chips.forEach { chip ->
            val label = chip.substringBefore(SiteTools.CHIP_LINK)
            // A chip without the marker gets the whole string as its label and no link, because
            // substringAfter then returns the empty default. A blank link counts as no link.
            val url = chip.substringAfter(SiteTools.CHIP_LINK, "").takeIf { it.isNotBlank() }
            Surface(
                shape = RoundedCornerShape(10.dp),
                color = cs.surfaceContainerHigh,
                modifier = if (url != null) Modifier.clip(RoundedCornerShape(10.dp)).clickable { Consent.open(context, url) } else Modifier,
            ) {
                Row(Modifier.padding(horizontal = 10.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    if (url != null) {
                        Icon(Icons.Rounded.Link, null, Modifier.size(15.dp), tint = cs.primary)
                        Spacer(Modifier.width(5.dp))
                    }
                    Text(label, color = if (url != null) cs.primary else cs.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
                }
            }
        }
    }
}

// Share the question and its answer as a public link; the range's last is already exclusive.
@Composable
private fun ShareRangeDialog(vm: ChatViewModel, range: IntRange, shareRange: MutableState<IntRange?>, scope: CoroutineScope) {
    val ctx = LocalContext.current
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = { if (!busy.value) shareRange.value = null },
        containerColor = solidSurface(),
        title = { Text("Share this answer") },
        text = {
            Column {
                Text("Makes a public link to this question and answer. Anyone with the link can read it.", style = MaterialTheme.typography.bodyMedium)
                error.value?.let { Text(it, Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium) }
            }
        },
        confirmButton = {
            Button(enabled = !busy.value, onClick = {
                busy.value = true
                error.value = null
                scope.launch {
                    // This runs in AssistantMessage's main-thread scope, so busy and error are
                    // updated on the main thread after save returns. A failure keeps the dialog
                    // open and shows r.message.
                    val r = Shares.save(vm.chat, range.first, range.last, null)
                    busy.value = false
                    if (r.ok && r.id != null) {
                        // The shared text is Shares.BASE followed by the returned id, with the
                        // chat title as the subject.
                        sendText(ctx, vm.chat.title, Shares.BASE + r.id)
                        shareRange.value = null
                    } else error.value = r.message
                }
            }) { Text(if (busy.value) "Sharing…" else "Share link") }
        },
        dismissButton = { TextButton(onClick = { shareRange.value = null }) { Text("Cancel") } },
    )
}

// After a thumbs-down: what was wrong, sent as rating feedback.
@Composable
private fun BadAnswerDialog(down: MutableState<Boolean>, scope: CoroutineScope) {
    val ctx = LocalContext.current
    // The note is cut to 1000 characters as it is typed. It is lost when the dialog closes,
    // because this state lives only while the dialog is shown.
    val what = remember { mutableStateOf("") }
    // Send clears down before the request starts, so the dialog closes at once while the feedback
    // is sent in the background.
    AlertDialog(
        onDismissRequest = { down.value = false },
        containerColor = solidSurface(),
        title = { Text("What went wrong?") },
        text = {
            OutlinedTextField(
                value = what.value, onValueChange = { what.value = it.take(1000) },
                placeholder = { Text("Optional: tell us more") },
                shape = RoundedCornerShape(20.dp),
            )
        },
        confirmButton = {
            Button(onClick = {
                down.value = false
                val note = what.value.trim()
                scope.launch {
                    // As with a thumbs-up, the answer itself is not sent.
                    val r = Feedback.send("rating", "👎 Unhelpful answer" + (if (note.isNotEmpty()) ": $note" else ""), "", false, null)
                    // The toast shows whatever message Feedback.send reports, whether it succeeded
                    // or failed.
                    Toast.makeText(ctx, r.message, Toast.LENGTH_SHORT).show()
                }
            }) { Text("Send") }
        },
        dismissButton = { TextButton(onClick = { down.value = false }) { Text("Skip") } },
    )
}

@Composable
private fun DetailsDialog(m: Msg, details: MutableState<Boolean>) {
    // The lines from responseDetails are joined with newlines into a single text block.
    AlertDialog(
        onDismissRequest = { details.value = false },
        containerColor = solidSurface(),
        title = { Text("Response details") },
        text = { Text(responseDetails(m).joinToString("\n"), style = MaterialTheme.typography.bodyMedium) },
        confirmButton = { TextButton(onClick = { details.value = false }) { Text("Close") } },
    )
}

/** The lines of "See response details": when it was answered, its timings and tokens, the tools it used. */
internal fun responseDetails(m: Msg): List<String> {
    // Fields are read from m.extra with opt getters, which return 0, false or empty for missing
    // keys instead of throwing.
    val lines = mutableListOf<String>()
    // Milliseconds as seconds with one decimal in US format; for example, 1534 gives 1.5 s.
    fun s(ms: Long) = String.format(Locale.US, "%.1f s", ms / 1000.0)
    m.extra.optLong("at").takeIf { it > 0 }?.let {
        // Formatted in the device's default locale, as a medium date with a short time.
        lines += "Answered " + DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(it))
    }
    m.extra.optJSONObject("gen")?.let { g ->
        lines += "First token after " + s(g.optLong("firstMs"))
        if (g.has("answerMs")) lines += "Answer began after " + s(g.optLong("answerMs"))
        lines += "Total time " + s(g.optLong("totalMs"))
        // Counts not reported by the server are estimates from the length.
        val approx = if (g.optBoolean("exact")) "" else "≈"
        // For example, exact false and 250 tokens give "Output ≈250 tokens".
        val out = g.optInt("outTokens")
        lines += "Output $approx$out tokens"
        if (g.has("inTokens")) lines += "Input ${g.optInt("inTokens")} tokens"
        val genMs = g.optLong("genMs")
        // Speed uses generation time only. For example, 500 tokens over a genMs of 4000 give 125
        // tokens/s. The line is left out when either value is zero.
        if (genMs > 0 && out > 0) lines += String.format(Locale.US, "Speed %.0f tokens/s", out * 1000.0 / genMs)
        if (g.optInt("thinkChars") > 0) lines += "Reasoning ${g.optInt("thinkChars")} characters"
        // A single round is the usual case, so the line appears only from two rounds up.
        if (g.optInt("rounds") > 1) lines += "Rounds ${g.optInt("rounds")}"
        g.optString("finish").takeIf { it.isNotEmpty() }?.let { lines += "Finished: $it" }
    }
    if (m.used.isNotEmpty()) lines += "Used: " + m.used.joinToString(", ")
    // The list is never returned empty, so the dialog always has some text.
    if (lines.isEmpty()) lines += "No details were recorded for this response."
    return lines
}
