package dev.zenbeno.epicai.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// One text line standing in for the image; falls back to "image" when the alt text is blank.
@Composable
internal fun MarkdownImageLabel(block: Block.Image, cs: ColorScheme) {
    val alt = block.alt
    // Blank alt text means empty or whitespace only; both fall back to "image" so the label is
    // never just the glyph and hint.
    val label = "🖼 " + (if (alt.isBlank()) "image" else alt) + "  ·  tap to open"
    Text(
        label,
        color = cs.primary,
        style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp))
}
