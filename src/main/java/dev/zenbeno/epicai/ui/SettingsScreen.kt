package dev.zenbeno.epicai.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.BarChart
import androidx.compose.material.icons.rounded.Extension
import androidx.compose.material.icons.rounded.Feedback
import androidx.compose.material.icons.rounded.Hearing
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Psychology
import androidx.compose.material.icons.rounded.RecordVoiceOver
import androidx.compose.material.icons.rounded.Redeem
import androidx.compose.material.icons.rounded.SystemUpdate
import androidx.compose.material.icons.rounded.TouchApp
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import dev.zenbeno.epicai.Store

/**
 * The pages, in the order the list shows them; the key is what [SettingsNav.start] names. Usage
 * and Codes hang under Account, which is where back from them goes.
 */
private class Page(val key: String, val title: String, val icon: ImageVector, val about: String,
                   val parent: String? = null)

private val pages = listOf(
    Page("account", "Account", Icons.Rounded.Person, "Sign in, sync chats and memory"),
    Page("usage", "Usage", Icons.Rounded.BarChart, "Your plan and what is left today", "account"),
    Page("codes", "Codes", Icons.Rounded.Redeem, "Redeem a code", "account"),
    Page("screen", "Screen access", Icons.Rounded.Visibility, "When epic AI looks at your screen"),
    Page("control", "Phone control", Icons.Rounded.TouchApp, "Tap, type and scroll for you"),
    Page("wake", "Wake word", Icons.Rounded.Hearing, "Open epic AI by saying “Hey Google”"),
    Page("voice", "Voice", Icons.Rounded.RecordVoiceOver, "Reading answers aloud, listening"),
    Page("memory", "Your memory file", Icons.Rounded.Psychology, "What epic AI knows about you"),
    Page("connectors", "Connectors", Icons.Rounded.Extension, "Tools on your MCP servers"),
    Page("updates", "Updates", Icons.Rounded.SystemUpdate, "Check for a new version"),
    Page("feedback", "Help", Icons.Rounded.Feedback, "Send feedback or report a problem"),
    Page("about", "About and legal", Icons.Rounded.Info, "Version, Terms and Privacy"),
)

/**
 * Settings: the list of pages, or the page [SettingsNav.start] asked for. Back leaves a page for
 * the list, except a page opened straight from outside, which goes back to where it came from.
 */
@Composable
fun SettingsScreen(onBack: () -> Unit) {
    // Both hand-offs are read once and cleared, so the next opening starts from the list and an
    // old crash or legal preset is not applied twice.
    val entry = remember { SettingsNav.start.also { SettingsNav.start = null } }
    val preset = remember { SettingsNav.preset.also { SettingsNav.preset = null } }
    val page = remember { mutableStateOf(entry) }
    val back = {
        if (page.value == null || page.value == entry) onBack()
        else page.value = pages.firstOrNull { it.key == page.value }?.parent
    }
    BackHandler { back() }
    val open = { key: String -> page.value = key }

    Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
        Row(
            Modifier.padding(horizontal = 6.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = back) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Back") }
            Spacer(Modifier.size(4.dp))
            Text(
                pages.firstOrNull { it.key == page.value }?.title ?: "Settings",
                style = MaterialTheme.typography.titleLarge
            )
        }
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            when (page.value) {
                "account" -> AccountPage(open)
                "usage" -> UsagePage()
                "codes" -> CodesPage()
                "screen" -> ScreenAccessPage()
                "control" -> PhoneControlPage()
                "wake" -> WakeWordPage()
                "voice" -> VoicePage()
                "memory" -> MemoryPage(onBack)
                "connectors" -> ConnectorsPage()
                "updates" -> UpdatesPage()
                "feedback" -> HelpPage(preset)
                "about" -> AboutPage()
                else -> PageList(open)
            }
            Spacer(Modifier.height(12.dp))
        }
    }
}

@Composable
private fun PageList(open: (String) -> Unit) {
    SettingsCard { SubPages(null, open) }
    // The switches no page of their own holds; each writes Store at once, which is what the app
    // reads the next time it needs them.
    SettingsCard {
        val haptics = remember { mutableStateOf(Store.haptics) }
        SwitchRow("Vibrations", "Small vibrations when sending, answering or failing", haptics.value) {
            haptics.value = it; Store.haptics = it
        }
        val notify = remember { mutableStateOf(Store.notifyReplies) }
        SwitchRow("Answer notifications", "A notification when epic AI answers while you are in another app", notify.value) {
            notify.value = it; Store.notifyReplies = it
        }
        val viz = remember { mutableStateOf(Store.inlineViz) }
        SwitchRow("Inline charts and diagrams (beta)", "Charts, diagrams and small simulations inside answers", viz.value) {
            viz.value = it; Store.inlineViz = it
        }
    }
}

// A row for each page under [parent] (null = the top list), each opening its page.
@Composable
internal fun SubPages(parent: String?, open: (String) -> Unit) {
    val cs = MaterialTheme.colorScheme
    for (p in pages.filter { it.parent == parent }) {
        Row(
            Modifier.fillMaxWidth().clickable { open(p.key) }.padding(vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(p.icon, null, tint = cs.onSurfaceVariant)
            Spacer(Modifier.size(16.dp))
            Column {
                Text(p.title, style = MaterialTheme.typography.bodyLarge)
                Text(p.about, color = cs.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

// One group of settings: a rounded card holding its rows.
@Composable
internal fun SettingsCard(content: @Composable ColumnScope.() -> Unit) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(24.dp), color = MaterialTheme.colorScheme.surfaceContainer) {
        Column(
            Modifier.padding(horizontal = 18.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            content = content
        )
    }
}

// Small grey explanation under a setting.
@Composable
internal fun SettingsHint(text: String) {
    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
}
