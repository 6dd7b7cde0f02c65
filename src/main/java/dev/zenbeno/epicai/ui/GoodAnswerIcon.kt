/*
 * Draws the thumbs-up glyph for a message, mirroring the thumbs-down icon but keyed on a rating of
 * 1.
 */
package dev.zenbeno.epicai.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ThumbUp as OutlinedThumbUp
import androidx.compose.material.icons.rounded.ThumbUp
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import dev.zenbeno.epicai.Msg

/** Thumbs-up, filled when this answer is rated good. */
@Composable
fun GoodAnswerIcon(msg: Msg, scheme: ColorScheme) {
    // Ratings of 0, -1 or any other value fall back to the outlined glyph.
    val icon = if (msg.rating == 1) Icons.Rounded.ThumbUp else Icons.Outlined.OutlinedThumbUp
    // The tint tests the same rating as the icon choice, using primary when the answer is rated
    // good so the filled state stands out.
    Icon(icon, "Good answer", Modifier.size(19.dp), tint = if (msg.rating == 1) scheme.primary else scheme.onSurfaceVariant)
}
