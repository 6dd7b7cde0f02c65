package dev.zenbeno.epicai.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.unit.dp
import dev.zenbeno.epicai.Auth
import dev.zenbeno.epicai.Memory
import kotlinx.coroutines.launch

/**
 * The memory file as the person reads and edits it, the short notes beside it, the learning
 * switch, and "Learn about me", which goes back to the chat for a short interview.
 */
@Composable
internal fun MemoryPage(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val cs = MaterialTheme.colorScheme
    val account = Auth.account.collectAsState().value
    val profile = Memory.profile.collectAsState().value
    val facts = Memory.facts.collectAsState().value
    val learn = Memory.learn.collectAsState().value
    // Read again on each visit, so what another device or the last chat wrote shows.
    LaunchedEffect(account) { Memory.refresh() }
    // null = not edited, so the saved file shows (and follows a refresh) until the first keystroke.
    val draft = remember { mutableStateOf<String?>(null) }
    // The last save's outcome.
    val saved = remember { mutableStateOf<Boolean?>(null) }
    val text = draft.value ?: profile

    SettingsCard {
        SettingsHint(
            "What epic AI knows about you. It reads this with every message, and whatever it says " +
                    "now is what it goes by. Change or delete anything, then save."
        )
        if (account == null) {
            Text("Sign in (Account) to keep a memory file.", color = cs.error, style = MaterialTheme.typography.bodySmall)
        }
        OutlinedTextField(
            value = text,
            onValueChange = { draft.value = it.take(Memory.PROFILE_MAX); saved.value = null },
            modifier = Modifier.fillMaxWidth().heightIn(min = 160.dp),
            placeholder = { Text("Still empty. Write about yourself, or let epic AI fill it in as you chat.") },
            shape = RoundedCornerShape(20.dp),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Button(
                onClick = {
                    scope.launch {
                        val ok = Memory.saveProfile(text)
                        saved.value = ok
                        if (ok) draft.value = null
                    }
                },
                enabled = draft.value != null && account != null
            ) { Text("Save") }
            SettingsHint("${text.length} / ${Memory.PROFILE_MAX}")
        }
        when (saved.value) {
            true -> Text("Saved.", color = cs.primary, style = MaterialTheme.typography.bodySmall)
            false -> Text("Couldn't save it. Check your connection.", color = cs.error, style = MaterialTheme.typography.bodySmall)
            null -> {}
        }
    }
    if (facts.isNotEmpty()) {
        SettingsCard {
            Text("Short notes", style = MaterialTheme.typography.titleSmall)
            for (f in facts) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(f, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                    IconButton(onClick = { scope.launch { Memory.forget(f) } }) {
                        Icon(Icons.Rounded.Close, "Forget: $f", tint = cs.onSurfaceVariant)
                    }
                }
            }
        }
    }
    SettingsCard {
        SwitchRow(
            "Keep learning",
            "epic AI notes lasting things about you as you chat. Off: it only uses what is written here.",
            learn
        ) { scope.launch { Memory.setLearn(it) } }
        // MainActivity watches the flag: it opens a new chat and asks the first question.
        OutlinedButton(onClick = { Memory.interview.value = true; onBack() }, enabled = learn) {
            Text("Learn about me")
        }
        SettingsHint("epic AI asks a few short questions, one at a time, and fills in the file as you answer.")
    }
}
