/*
 * Shows a blocking first-run consent dialog whose visibility depends only on Consent.needed, read
 * at each composition. Agreeing hands off to Consent.agree and declining to the caller's
 * onDecline. The dialog keeps no state of its own, so it leaves the screen only when a
 * recomposition finds Consent.needed false. The legal pages are opened through Consent.open with
 * the current context.
 */
package dev.zenbeno.epicai.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import dev.zenbeno.epicai.Consent

/**
 * First-run disclosure, shown while consent is still needed. Tapping outside does not
 * dismiss it; the only ways past it are agreeing or declining.
 */
@Composable
fun ConsentDialog(onDecline: () -> Unit) {
    // The early return composes nothing, so callers can place this unconditionally, and the dialog
    // vanishes once consent is recorded and the screen recomposes.
    if (!Consent.needed) return
    // Read here because LocalContext is only available during composition, then captured by the
    // link click lambdas below.
    val context = LocalContext.current
    val colors = MaterialTheme.colorScheme
    // An empty onDismissRequest ignores back presses as well as outside taps, so the two buttons
    // are the only exits.
    AlertDialog(
        containerColor = solidSurface(),
        onDismissRequest = {},
        title = { Text("Before you start") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // The enclosing Column scrolls so every paragraph and both links stay reachable
                // when the text is taller than the dialog, as on small screens or with large font
                // scaling.
                Text(
                    "epic AI sends what you type to an AI service in the cloud (Cloudflare Workers AI) to get an answer. When you ask it to look at your screen or do something on your phone, the text and a picture of that screen go with it.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    "If you are signed in, epic AI keeps a memory file about you (what you like, study or do, how you want answers) and sends it with your messages. You can read, edit and delete it, and switch learning off, in Settings.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    "It can be wrong, so check anything important. It never reads banking, wallet or password apps, never types passwords, and you can press Stop at any time while it works.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(8.dp))
                // Only the age notice uses onSurfaceVariant, and this is the only use of colors,
                // which sets it apart from the other paragraphs.
                Text(
                    "If you are under 13, or under the age of digital consent where you live, use it only with a parent or guardian's permission.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = colors.onSurfaceVariant,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    "By continuing you agree to the Terms of Service and the Privacy Policy.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                // No spacer comes before these links, so they sit directly under the agreement
                // sentence they refer to.
                TextButton(onClick = { Consent.open(context, "https://app.example/terms") }) { Text("Terms of Service") }
                TextButton(onClick = { Consent.open(context, "https://app.example/privacy") }) { Text("Privacy Policy") }
            }
        },
        confirmButton = {
            Button(onClick = { Consent.agree() }) { Text("Agree and continue") }
        },
        dismissButton = {
            TextButton(onClick = onDecline) { Text("No thanks") }
        },
    )
}
