/*
 * Adds one drawer row to a lazy list that starts a new-notebook entry when clicked.
 */
package dev.zenbeno.epicai.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.runtime.MutableState

internal fun LazyListScope.newNotebookItem(nbName: MutableState<Pair<String?, String>?>) {
    item {
        // Clicking overwrites whatever nbName held with a pair of null and an empty string.
        DrawerRow(
            icon = Icons.Rounded.Add,
            label = "New notebook",
            onClick = { nbName.value = null to "" },
        )
    }
}
