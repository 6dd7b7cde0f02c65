/*
 * Builds the dropdown menu shown for one assistant message, as a composable function object that
 * receives the menu's column scope. invoke lays out the actions in groups split by dividers, and
 * each one goes through item, which hides the menu before the action runs. The actions reach the
 * view model (branch, retry, send, open settings), the Android context (export, email intent,
 * toast) and state owned by the caller (menuState, detailsState), plus the shared SettingsNav
 * fields.
 */
package dev.zenbeno.epicai.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CallSplit
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.Email
import androidx.compose.material.icons.rounded.FactCheck
import androidx.compose.material.icons.rounded.Flag
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.VolumeUp
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import dev.zenbeno.epicai.ChatViewModel
import dev.zenbeno.epicai.Msg
import dev.zenbeno.epicai.Speaker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AssistantMenuContent(
    private val vm: ChatViewModel,
    private val m: Msg,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val last: Boolean,
    private val cs: ColorScheme,
    private val menuState: MutableState<Boolean>,
    private val detailsState: MutableState<Boolean>,
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(dropdownScope: ColumnScope) {

        item(menuState, Icons.Rounded.CallSplit, "Branch in new chat") { vm.branch(m) }
        HorizontalDivider()
        item(menuState, Icons.Rounded.Description, "Export as document") {
            // The export is launched in the caller's scope, so the click handler returns at once
            // while the file is written.
            scope.launch { saveAnswerToDownloads(m, ctx) }
        }
        item(menuState, Icons.Rounded.Email, "Draft in email") {
            // The subject is the first non-blank line, trimmed, with leading '#', space and '*'
            // removed, then cut to 70 characters. For example, "## **Summary**" gives "Summary**".
            // Blank text gives an empty subject.
            val subject = m.text.lineSequence().firstOrNull { it.isNotBlank() }?.trim()
                ?.trimStart('#', ' ', '*')?.take(70).orEmpty()
            // startActivity throws when no app handles mailto, and that is shown as a toast. The
            // body is capped at 20000 characters, and NEW_TASK is added because ctx need not be an
            // Activity.
            try {
                ctx.startActivity(
                    Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                        .putExtra(Intent.EXTRA_SUBJECT, subject)
                        .putExtra(Intent.EXTRA_TEXT, m.text.take(20000))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            } catch (e: Exception) {
                Toast.makeText(ctx, "No email app found", Toast.LENGTH_SHORT).show()
            }
        }
        HorizontalDivider()
        item(menuState, Icons.Rounded.VolumeUp, "Read aloud") { Speaker.speak(m.text) }
        // Retry is offered only on the last message, and only when it has no askScreen.
        if (last && m.askScreen == null) {
            item(menuState, Icons.Rounded.Refresh, "Try again") { vm.retry() }
        }
        item(menuState, Icons.Rounded.FactCheck, "Double-check response") {
            vm.send("Double-check your previous answer: search the web for anything that needs verifying, then tell me clearly what is correct and what, if anything, was wrong or uncertain.")
        }
        item(menuState, Icons.Rounded.Flag, "Report legal issue") {
            // The start page and the preset (the first 400 characters after "legal:") are set
            // before openSettingsTick is bumped, so whatever reacts to the tick can already read
            // them.
            SettingsNav.start = "feedback"
            SettingsNav.preset = "legal:" + m.text.take(400)
            vm.openSettingsTick++
        }
        HorizontalDivider()
        // This only sets detailsState to true; item has already closed the menu.
        item(menuState, Icons.Rounded.Info, "See response details") { detailsState.value = true }
        Text("Used Gemma 4 26B model", modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            color = cs.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
    }

    // Closes the menu before running the item's action.
    @Composable
    private fun item(menuState: MutableState<Boolean>, icon: ImageVector, label: String, onClick: () -> Unit) {
        DropdownMenuItem(
            text = { Text(label) },
            onClick = { menuState.value = false; onClick() },
            leadingIcon = { Icon(icon, null) },
        )
    }
}
