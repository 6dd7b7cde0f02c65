/*
 * Draws the full-screen live voice mode from ChatViewModel and Speaker state, recomposing as those
 * values change. One infinite transition drives both the orb's pulse and its color rotation. A
 * single level value scales the rings and the core. Status text, caption and level are each chosen
 * by a `when` block that checks its conditions in a fixed order. The back gesture and the End
 * button both leave the mode through vm.endLive().
 */
package dev.zenbeno.epicai.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.MicOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.zenbeno.epicai.ChatViewModel
import dev.zenbeno.epicai.Speaker

/**
 * Live conversation: a full-screen mode with a center orb that reacts to listening (mic level),
 * speaking and thinking, with a live caption below and a mic + end-call control bar.
 */
@Composable
fun LiveScreen(vm: ChatViewModel, withMic: (() -> Unit) -> Unit) {
    // Intercepts system back so leaving goes through vm.endLive() instead of the default back
    // handling.
    BackHandler { vm.endLive() }
    val cs = MaterialTheme.colorScheme

    val transition = rememberInfiniteTransition(label = "orb")
    // Scale factor swings 0.92 to 1.08 over 1500 ms and reverses, so one full breath takes 3 s.
    val pulse by transition.animateFloat(
        0.92f, 1.08f, infiniteRepeatable(tween(1500), RepeatMode.Reverse), "pulse",
    )
    // Ramps 0 to 1 over 6 s, then jumps back to 0.
    val spin by transition.animateFloat(0f, 1f, infiniteRepeatable(tween(6000), RepeatMode.Restart), "spin")

    // The newest assistant message feeds both the status shown while sending and the caption.
    val last = vm.chat.messages.lastOrNull { it.role == "assistant" }
    // Branches are checked in order, so listening wins over sending and sending wins over
    // speaking. If vm.sending and Speaker.speaking are both true, the status shows the message
    // status or "Thinking…".
    val status = when {
        vm.listening -> "Listening…"
        vm.sending -> last?.status ?: "Thinking…"
        Speaker.speaking -> "Speaking…"
        else -> "Tap the mic to talk"
    }

    // Reactive level: mic level while listening, fixed levels while speaking or thinking.
    val level = when {
        vm.listening -> vm.level
        Speaker.speaking -> 0.55f
        vm.sending -> 0.3f
        else -> 0.1f
    }

    Column(
        Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Live", color = cs.onBackground, style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(top = 8.dp))

        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            // Core orb + expanding aura rings (reacts to `level`).
            Canvas(Modifier.size(260.dp)) {
                val c = Offset(size.width / 2f, size.height / 2f)
                // On the 260 dp canvas this gives a base radius of about 89.7 dp.
                val base = size.minDimension / 2.9f
                val colors = listOf(cs.primary, cs.secondary, cs.onSurfaceVariant)
                repeat(3) { i ->
                    val mult = 1f + (0.35f + 0.2f * i) * level
                    val r = base * mult * pulse
                    // (spin * 3).toInt() steps through 0, 1, 2, so each ring's color shifts one
                    // place every 2 s. Alpha falls from 0.55 to 0.41 to 0.27 outward.
                    val col = colors[((spin * 3).toInt() + i) % 3].copy(alpha = 0.55f - 0.14f * i)
                    drawCircle(
                        brush = Brush.radialGradient(listOf(col, Color.Transparent), center = c, radius = r * 1.5f),
                        radius = r * 1.5f, center = c,
                    )
                }
                // Drawn after the rings so the core sits on top. At level 0.1 its radius is 0.925
                // × base.
                drawCircle(
                    brush = Brush.linearGradient(colors),
                    radius = base * (0.9f + 0.25f * level), center = c,
                )
            }
        }

        val caption = when {
            // The partial transcript takes priority only while listening and non-empty. Otherwise
            // the caption falls back to the last assistant reply.
            vm.listening && vm.partial.isNotEmpty() -> vm.partial
            // Null or empty text yields an empty caption rather than passing it to Speaker.spoken.
            last != null -> last.text?.takeIf { it.isNotEmpty() }?.let { Speaker.spoken(it) } ?: ""
            else -> ""
        }
        Text(status, color = cs.onSurfaceVariant, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(10.dp))
        // Fixed-height caption window.
        Text(
            caption,
            color = cs.onBackground,
            style = MaterialTheme.typography.bodyLarge.copy(fontSize = 18.sp, lineHeight = 26.sp),
            textAlign = TextAlign.Center,
            maxLines = 5,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.height(140.dp).fillMaxWidth(),
        )

        // Shown only while vm.voiceError is non-null.
        vm.voiceError?.let {
            Text(it, color = cs.error, style = MaterialTheme.typography.bodySmall)
        }

        // Control row: mic toggle, end call.
        Row(
            Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(28.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(
                onClick = {
                    if (vm.listening) vm.toggleMic()
                    else withMic { Speaker.stop(); vm.startListening() }
                },
                modifier = Modifier.size(64.dp).clip(CircleShape).background(cs.surfaceContainerHighest),
            ) {
                // The icon reflects vm.listening: Mic while listening, MicOff otherwise.
                Icon(
                    if (vm.listening) Icons.Rounded.Mic else Icons.Rounded.MicOff,
                    contentDescription = "Microphone",
                    tint = cs.onSurface,
                    modifier = Modifier.size(28.dp),
                )
            }
            // Ends the session through the same vm.endLive() path as the back gesture.
            IconButton(
                onClick = { vm.endLive() },
                modifier = Modifier.size(64.dp).clip(CircleShape).background(Color(0xFFB3261E)),
            ) {
                Text("End", color = Color.White, style = MaterialTheme.typography.labelLarge)
            }
        }
    }
}
