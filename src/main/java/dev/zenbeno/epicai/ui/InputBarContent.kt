/*
 * Builds the chat input bar from a ChatViewModel and callbacks supplied by the caller. Top to
 * bottom it stacks an attachment row, an attachment error, a text field with a hint and a live
 * speech overlay, and a row holding the attach menu and an animated set of action buttons. All
 * state is read from the model and the MutableState holders, so changes there recompose the bar.
 * The menu flag, the camera Uri holder and the three launchers are handed on to the dropdown
 * items, which share them with this class.
 */
package dev.zenbeno.epicai.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import dev.zenbeno.epicai.ChatViewModel

internal class InputBarContent(
    val model: ChatViewModel,
    val scheme: ColorScheme,
    val menuState: MutableState<Boolean>,
    val context: Context,
    val camera: ManagedActivityResultLauncher<Uri, Boolean>,
    val photos: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    val files: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    val lookSoon: () -> Unit,
    val camUri: MutableState<Uri?>,
    val send: () -> Unit,
    val withMic: (() -> Unit) -> Unit,
    val fromAssist: Boolean,
    val onLive: () -> Unit,
) : @Composable() () -> Unit {
    @Composable
    override fun invoke() {
        // animateContentSize springs the bar's height as the attachment row, the error line or
        // extra text lines come and go.
        Column(Modifier.animateContentSize(spring(dampingRatio = 0.9f, stiffness = 400f)).padding(horizontal = 8.dp, vertical = 6.dp)) {
            // The row also shows while attaching is above zero, so it appears before the first
            // attachment has been added.
            AnimatedVisibility(model.attachments.isNotEmpty() || model.attaching > 0, enter = fadeIn() + expandVertically(), exit = fadeOut() + shrinkVertically()) {
                AttachmentRowContent(model)
            }
            model.attachError?.let { Text(it, Modifier.padding(start = 14.dp, top = 6.dp), color = scheme.error, style = MaterialTheme.typography.labelMedium) }
            Box(Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, top = 8.dp)) {
                // ph only decides whether the hint shows: it hides once text is typed or a speech
                // partial is present.
                val ph = if (model.listening && model.partial.isNotEmpty()) model.partial else model.input
                // The fully qualified call selects the overload that is not scoped, since the
                // enclosing Column's ColumnScope would otherwise supply the receiver.
                androidx.compose.animation.AnimatedVisibility(ph.isEmpty(), enter = fadeIn(), exit = fadeOut(tween(120))) {
                    InputHint(model, scheme)
                }
                BasicTextField(
                    // Input is capped at 3800 characters
                    value = model.input, onValueChange = { model.input = it.take(3800) },
                    textStyle = MaterialTheme.typography.bodyLarge.copy(color = scheme.onSurface),
                    cursorBrush = SolidColor(scheme.primary),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Default),
                    maxLines = 6,
                    modifier = Modifier.fillMaxWidth(),
                )
                // The field itself shows model.input, so the speech partial is drawn as a Text
                // stacked in the same Box while listening.
                if (model.listening && model.partial.isNotEmpty()) {
                    Text(model.partial, color = scheme.onSurface, style = MaterialTheme.typography.bodyLarge)
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box {
                    // The dropdown's dismiss handler clears the same flag this button sets, and
                    // dropdownItems receives that flag as well.
                    IconButton({ menuState.value = true }) { AttachMenuIcon() }
                    DropdownMenu(menuState.value, { menuState.value = false }, containerColor = solidSurface()) {
                        dropdownItems(context, camera, photos, files, lookSoon, model, menuState, camUri)
                    }
                }
                // The weighted spacer pushes the action buttons to the end of the row.
                Spacer(Modifier.weight(1f))
                // Selects which set of action buttons is shown
                val action = when {
                    // Example: with sending true, controlling true and input "hi", this fails and
                    // the next test fails too, giving 1; with sending false, blank input and no
                    // attachments, the result is 2.
                    model.sending && (!model.controlling || (model.input.isBlank() && model.attachments.isEmpty())) -> 0
                    model.input.isBlank() && model.attachments.isEmpty() -> 2
                    else -> 1
                }
                // The content picks its buttons from i, so the set on its way out keeps its
                // buttons while the new one animates in.
                AnimatedContent(
                    targetState = action,
                    transitionSpec = {
                        fadeIn(tween(220, delayMillis = 60)) + scaleIn(spring(0.65f, 1500f), initialScale = 0.5f) togetherWith
                            fadeOut(tween(130)) + scaleOut(tween(130), targetScale = 0.5f)
                    },
                    label = "actions",
                ) { i ->
                    InputBarAnimatedContent(i, model, scheme, send, withMic, fromAssist, onLive)
                }
            }
        }
    }
}
