package dev.zenbeno.epicai.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import dev.zenbeno.epicai.App
import dev.zenbeno.epicai.Auth
import dev.zenbeno.epicai.Avatars
import dev.zenbeno.epicai.ChatRepo
import dev.zenbeno.epicai.Codes
import dev.zenbeno.epicai.Memory
import dev.zenbeno.epicai.Store
import kotlinx.coroutines.launch

/** Sign in or out, the signed-in person, sync, and the switches that need an account. */
@Composable
internal fun AccountPage(open: (String) -> Unit) {
    val ctx = LocalContext.current
    val cs = MaterialTheme.colorScheme
    // Each collected state redraws the page when Auth or ChatRepo changes it.
    val account = Auth.account.collectAsState().value
    val busy = Auth.busy.collectAsState().value
    val error = Auth.error.collectAsState().value
    val syncing = ChatRepo.syncing.collectAsState().value
    SettingsCard {
        if (account == null) {
            Text("Not signed in", style = MaterialTheme.typography.titleMedium)
            SettingsHint(
                "Sign in with accounts.example to sync your chats and memory file between devices, " +
                        "redeem codes and get a bigger daily allowance."
            )
            // The sign-in page answers through the epicai://auth link, which MainActivity hands
            // to Auth; this page then redraws from Auth.account.
            Button(onClick = { Auth.begin(ctx) }, enabled = !busy) {
                Text(if (busy) "Signing in…" else "Sign in")
            }
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The memory cache first, so a photo already loaded shows on the first frame.
                val photo = remember(account.photo) { mutableStateOf(Avatars.cached(account.photo)) }
                // Loads only when the cache had no photo. If loading gives null, the icon stays.
                LaunchedEffect(account.photo) {
                    if (photo.value == null) photo.value = Avatars.load(account.photo)
                }
                val bitmap = photo.value
                if (bitmap != null) Image(bitmap, "Profile photo", Modifier.size(48.dp).clip(CircleShape))
                else Icon(Icons.Rounded.Person, null, Modifier.size(48.dp), tint = cs.onSurfaceVariant)
                Spacer(Modifier.size(14.dp))
                Column {
                    Text(account.name, style = MaterialTheme.typography.titleMedium)
                    SettingsHint(account.email)
                }
            }
            // Memory.refresh runs only after ChatRepo.sync returns, in the same coroutine.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // On the app's scope, so leaving the page does not cut a sync short.
                OutlinedButton(onClick = { App.scope.launch { ChatRepo.sync(); Memory.refresh() } }, enabled = !syncing) {
                    Text(if (syncing) "Syncing…" else "Sync now")
                }
                OutlinedButton(onClick = { Auth.signOut() }) { Text("Sign out") }
            }
            SettingsHint("Chats and your memory file sync with your account.")
        }
        if (error != null) Text(error, color = cs.error, style = MaterialTheme.typography.bodySmall)
    }
    SettingsCard { SubPages("account", open) }
    SettingsCard {
        // Store is read once, when the card is first composed. After that, the switch and Store
        // are both written on each change.
        val ai = remember { mutableStateOf(Store.aiFeatures) }
        SwitchRow(
            "AI features",
            "Lets epic AI create documents and Discord bots for you (the same switch as accounts.example settings)",
            ai.value
        ) { ai.value = it; Store.aiFeatures = it }
        val google = remember { mutableStateOf(Store.googleConnected) }
        SwitchRow("Google", "Lets epic AI use the Google account you connected on accounts.example", google.value) {
            google.value = it; Store.googleConnected = it
        }
        SettingsHint("Both work only while you are signed in.")
    }
}

/** The plan and how much of today's allowance is used, fresh from the server on each visit. */
@Composable
internal fun UsagePage() {
    val usage = Codes.usage.collectAsState().value
    val account = Auth.account.collectAsState().value
    // Fetches on each visit and again when the person signs in or out.
    LaunchedEffect(account) { Codes.refresh() }
    SettingsCard {
        // Null before the first answer, and also when signed out.
        if (usage == null) {
            SettingsHint(if (account == null) "Sign in to see your plan and allowance." else "Loading…")
        } else {
            // The first letter is capitalized, so "pro" shows as "Pro".
            Text("${usage.plan.replaceFirstChar { it.uppercase() }} plan", style = MaterialTheme.typography.titleMedium)
            // A limit of 0 would divide by zero; it shows as all used.
            LinearProgressIndicator(
                progress = { if (usage.limit > 0) (usage.used.toFloat() / usage.limit).coerceIn(0f, 1f) else 1f },
                Modifier.fillMaxWidth()
            )
            // %,d groups digits using the device locale, so 12345 shows as "12,345" in English.
            Text("%,d of %,d tokens used today".format(usage.used, usage.limit), style = MaterialTheme.typography.bodyMedium)
            SettingsHint("The allowance starts again every day. A code can raise it.")
        }
    }
}

/** Redeem a code; the server's refusal is shown as it gave it. */
@Composable
internal fun CodesPage() {
    // Tied to this page, so leaving it cancels a redeem that is still running.
    val scope = rememberCoroutineScope()
    val cs = MaterialTheme.colorScheme
    val code = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // (ok, text) of the last try.
    val result = remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    SettingsCard {
        SettingsHint("Have a code? Redeem it to raise your daily allowance.")
        // Trimmed and capped at 64 characters on every edit. Any edit also clears the last result.
        OutlinedTextField(
            value = code.value,
            onValueChange = { code.value = it.trim().take(64); result.value = null },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Code") },
            singleLine = true,
            shape = RoundedCornerShape(20.dp),
        )
        // Needs a non-empty code, so a blank entry cannot be sent.
        Button(
            onClick = {
                busy.value = true
                scope.launch {
                    // A null result means the code was redeemed. Otherwise it holds the server's
                    // refusal.
                    val err = Codes.redeem(code.value)
                    busy.value = false
                    result.value = if (err == null) true to "Redeemed. Your allowance went up." else false to err
                    // The code is cleared only on success, so a refused code can be corrected.
                    if (err == null) code.value = ""
                }
            },
            enabled = !busy.value && code.value.isNotEmpty()
        ) { Text(if (busy.value) "Redeeming…" else "Redeem") }
        result.value?.let { (ok, text) ->
            Text(text, color = if (ok) cs.primary else cs.error, style = MaterialTheme.typography.bodyMedium)
        }
    }
    // The plan and allowance are shown under the form.
    UsagePage()
}
