package dev.zenbeno.epicai.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

// Copy glyph for the code block's copy button.
@Composable
internal fun CodeBlockCopyIcon(cs: ColorScheme) {
    // The icon is decorative, but it carries a content description so screen readers announce the
    // button's action.
    Icon(
        Icons.Rounded.ContentCopy,
        contentDescription = "Copy code",
        tint = cs.onSurfaceVariant,
        // Default glyph size.
    )
}
