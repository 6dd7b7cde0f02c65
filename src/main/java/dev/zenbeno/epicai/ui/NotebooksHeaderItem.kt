/*
 * Adds a single non-clickable "Notebooks" title item to a lazy list.
 */
package dev.zenbeno.epicai.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal fun LazyListScope.notebooksHeaderItem(scheme: ColorScheme) {
    item {
        // The color comes from the passed scheme, but the typography comes from the ambient
        // MaterialTheme, so the two can disagree if a caller passes another scheme.
        Text(
            "Notebooks",
            style = MaterialTheme.typography.titleSmall,
            color = scheme.onSurfaceVariant,
            modifier = Modifier.padding(start = 24.dp, top = 16.dp, bottom = 2.dp),
        )
    }
}
