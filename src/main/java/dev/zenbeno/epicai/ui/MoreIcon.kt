/*
 * Draws the vertical three-dot overflow glyph, tinted onSurfaceVariant, with no state input.
 */
package dev.zenbeno.epicai.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun MoreIcon(scheme: ColorScheme) {
    // At 20 dp it is one step larger than the 19 dp copy, share and rating icons.
    Icon(Icons.Rounded.MoreVert, "More", Modifier.size(20.dp), tint = scheme.onSurfaceVariant)
}
