/*
 * Draws a fixed copy glyph at 19 dp, tinted onSurfaceVariant; it takes no message because its look
 * never depends on state.
 */
package dev.zenbeno.epicai.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun CopyIcon(scheme: ColorScheme) {
    // The "Copy" text is the icon's accessibility label.
    Icon(Icons.Rounded.ContentCopy, "Copy", Modifier.size(19.dp), tint = scheme.onSurfaceVariant)
}
