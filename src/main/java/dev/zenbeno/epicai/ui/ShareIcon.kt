/*
 * Draws a fixed share glyph with no state input, so it looks the same for every message.
 */
package dev.zenbeno.epicai.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Rounded-style share glyph for the per-message action row. */
@Composable
fun ShareIcon(scheme: ColorScheme) {
    // Uses 19 dp and onSurfaceVariant, matching the copy icon and the unrated thumbs.
    Icon(Icons.Rounded.Share, "Share", Modifier.size(19.dp), tint = scheme.onSurfaceVariant)
}
