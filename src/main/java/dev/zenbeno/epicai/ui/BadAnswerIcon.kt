/*
 * Draws the thumbs-down glyph for a message, switching to a filled, error-tinted icon when its
 * rating is -1.
 */
package dev.zenbeno.epicai.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ThumbDown as OutlinedThumbDown
import androidx.compose.material.icons.rounded.ThumbDown
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import dev.zenbeno.epicai.Msg

@Composable
fun BadAnswerIcon(msg: Msg, scheme: ColorScheme) {
    // Any rating other than -1, including 1 and 0, shows the outlined glyph.
    val icon = if (msg.rating == -1) Icons.Rounded.ThumbDown else Icons.Outlined.OutlinedThumbDown
    // The tint tests the same condition as the icon choice, so the filled shape and the error
    // colour always change together.
    Icon(icon, "Bad answer", Modifier.size(19.dp), tint = if (msg.rating == -1) scheme.error else scheme.onSurfaceVariant)
}
