/*
 * Builds the phone-control settings section: the accessibility service status with links to system
 * settings, two switches, and a summary of the agent log with Copy and Clear buttons. The caller
 * supplies the accessibility state read-only, while the two switch states are written both to the
 * given MutableStates and to Store, so the screen and the saved setting stay in step. A local
 * counter serves as the key that makes the cached log summary be read again after a clear.
 */
package dev.zenbeno.epicai.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import dev.zenbeno.epicai.Store
import dev.zenbeno.epicai.control.AgentLog

@Composable
internal fun PhoneControlContent(
    cs: ColorScheme,
    ctx: Context,
    a11y: State<Boolean>,
    control: MutableState<Boolean>,
    confirm: MutableState<Boolean>,
) {
    Text(
        text = if (a11y.value) "On. epic AI can read the screen and tap, type and scroll for you when you ask."
        else "Off. Needed to read other apps and to do things for you in them.",
        color = if (a11y.value) cs.primary else cs.onSurface,
        style = MaterialTheme.typography.bodyMedium
    )
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // FLAG_ACTIVITY_NEW_TASK lets the activity start even when ctx is not an Activity; without
        // it a non-Activity context throws when starting one.
        Button(onClick = {
            ctx.startActivity(
                Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }) {
            Text(if (a11y.value) "Accessibility settings" else "Turn on")
        }
    }
    // The hint and the App info button show only while the service is off; once a11y becomes true,
    // the next recomposition drops both.
    if (!a11y.value) {
        Text(
            "In Android's list choose epic AI → turn it on. If Android says “Restricted setting”: " +
                    "open the app's info page (button below), tap ⋮ at the top right → Allow restricted " +
                    "settings, then try again.",
            color = cs.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }
    if (!a11y.value) {
        // The "package:" URI opens this app's own details page, where the restricted-settings menu
        // described above lives.
        OutlinedButton(onClick = {
            ctx.startActivity(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + ctx.packageName)
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }) { Text("App info") }
    }
    SwitchRow(
        "Let epic AI do things for me", "Open apps, tap, type and scroll when I ask",
        control.value
    ) {
        // Setting the state makes the switch redraw at once, and the Store write keeps the choice.
        control.value = it; Store.controlEnabled = it
    }
    SwitchRow(
        "Ask before risky taps", "Send, post, buy, delete, confirm… need my OK each time",
        confirm.value
    ) {
        confirm.value = it; Store.confirmRisky = it
    }
    Text(
        "While it works, a pill stays on screen: tap it to tell epic AI something, " +
                "Pause to hold it, Stop to end it. Using your phone does not pause it.",
        color = cs.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall
    )

    // Bumped after clearing the log so the summary below is read again.
    val count = remember { mutableStateOf(0) }
    Text("How it's going", style = MaterialTheme.typography.titleSmall)
    // Keyed on count, the summary is read once and read again only when the key changes, e.g. 0 →
    // 1 after Clear log; new log entries don't appear while this stays in composition with the
    // same key.
    val summary = remember(count.value) { AgentLog.summary(ctx) }
    Text(summary, color = cs.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    Text(
        "Stays on this phone and holds no screen text or messages, just which apps and kinds " +
                "of step failed. Copy it to send me if something keeps going wrong.",
        color = cs.onSurfaceVariant, style = MaterialTheme.typography.bodySmall
    )
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Copy reads a fresh summary rather than the cached one, then appends the tail of the raw
        // log: at most 20000 elements via takeLast, or the whole log if shorter.
        OutlinedButton(onClick = {
            val text = AgentLog.summary(ctx) + "\n\n" + AgentLog.raw(ctx).takeLast(20000)
            ctx.getSystemService(ClipboardManager::class.java)
                .setPrimaryClip(ClipData.newPlainText("epic AI phone control log", text))
        }) { Text("Copy log") }
        // Clearing first and then bumping count makes the keyed summary above reread the now-empty
        // log.
        OutlinedButton(onClick = { AgentLog.clear(ctx); count.value++ }) {
            Text("Clear log")
        }
    }
}
