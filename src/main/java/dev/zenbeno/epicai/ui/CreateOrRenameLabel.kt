package dev.zenbeno.epicai.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Confirm-button content for the create/rename dialog: "Rename" when
 * [id] is non-null, otherwise "Create".
 */
@Composable
internal fun RowScope.CreateOrRenameLabel(
    id: String?,
) {
    // A non-null id means an existing item is being edited, so the button reads "Rename".
    Text(if (id != null) "Rename" else "Create")
}
