package dev.zenbeno.epicai.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import dev.zenbeno.epicai.Store
import dev.zenbeno.epicai.assist.Wake
import dev.zenbeno.epicai.control.EpicAccessibilityService
import dev.zenbeno.epicai.rememberWithMic

/** Store.screenMode's values, as the page names and explains them. */
private val screenModes = listOf(
    Triple("smart", "Smart", "epic AI decides when it needs to look at your screen"),
    Triple("ask", "Ask first", "It asks before it looks, every time"),
    Triple("off", "Off", "It never looks at your screen"),
    Triple("always", "Always", "It looks at your screen with every message"),
)

@Composable
internal fun ScreenAccessPage() {
    val mode = remember { mutableStateOf(Store.screenMode) }
    SettingsCard {
        SettingsHint(
            "To answer about what you are looking at, epic AI sends the screen's text and a picture " +
                    "of it with your message. It never reads banking, wallet or password apps."
        )
        for ((key, title, about) in screenModes) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .selectable(mode.value == key, role = Role.RadioButton) { mode.value = key; Store.screenMode = key }
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                RadioButton(selected = mode.value == key, onClick = null)
                Spacer(Modifier.size(12.dp))
                Column {
                    Text(title, style = MaterialTheme.typography.bodyLarge)
                    SettingsHint(about)
                }
            }
        }
    }
}

@Composable
internal fun PhoneControlPage() {
    val ctx = LocalContext.current
    val a11y = remember { mutableStateOf(EpicAccessibilityService.instance != null) }
    // The service is switched in Android's settings, so its state is read again each time the app
    // comes back to the front.
    LifecycleResumeEffect(Unit) {
        a11y.value = EpicAccessibilityService.instance != null
        onPauseOrDispose {}
    }
    val control = remember { mutableStateOf(Store.controlEnabled) }
    val confirm = remember { mutableStateOf(Store.confirmRisky) }
    SettingsCard { PhoneControlContent(MaterialTheme.colorScheme, ctx, a11y, control, confirm) }
}

@Composable
internal fun WakeWordPage() {
    val ctx = LocalContext.current
    val cs = MaterialTheme.colorScheme
    val withMic = rememberWithMic()
    val on = remember { mutableStateOf(Store.wakeWord) }
    val key = remember { mutableStateOf(Store.picovoiceKey) }
    val saved = remember { mutableStateOf(false) }
    SettingsCard {
        // Wake.start reads Store, so it starts listening or stops according to what was just
        // written; starting needs the microphone, so it waits for that permission.
        SwitchRow("Listen for the wake word", "Open epic AI hands-free by saying it", on.value) {
            on.value = it; Store.wakeWord = it
            if (it) withMic { Wake.start(ctx) } else Wake.start(ctx)
        }
        SettingsHint(
            "The wake word runs on Picovoice Porcupine, which needs your own access key from the " +
                    "Picovoice Console. While it listens, the microphone stays on and a notification shows."
        )
        OutlinedTextField(
            value = key.value,
            onValueChange = { key.value = it; saved.value = false },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Picovoice access key") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            shape = RoundedCornerShape(20.dp),
        )
        Button(onClick = {
            Store.picovoiceKey = key.value; saved.value = true
            if (on.value) withMic { Wake.start(ctx) }
        }) { Text("Save key") }
        if (saved.value) SettingsHint(if (key.value.isBlank()) "Key removed." else "Key saved.")
        // Why listening stopped, e.g. a key Picovoice refused.
        Wake.error?.let { Text(it, color = cs.error, style = MaterialTheme.typography.bodySmall) }
    }
}

@Composable
internal fun VoicePage() {
    SettingsCard {
        val speak = remember { mutableStateOf(Store.speakReplies) }
        SwitchRow(
            "Read answers aloud",
            "Speaks every answer; off by default so it never talks in class or a meeting",
            speak.value
        ) { speak.value = it; Store.speakReplies = it }
        val listens = remember { mutableStateOf(Store.assistListens) }
        SwitchRow(
            "Listen straight away",
            "The assistant sheet starts listening the moment it opens instead of waiting for you to type",
            listens.value
        ) { listens.value = it; Store.assistListens = it }
    }
}
