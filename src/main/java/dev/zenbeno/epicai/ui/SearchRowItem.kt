/*
 * Adds a drawer row that toggles search mode, and clears the query when search is turned off.
 */
package dev.zenbeno.epicai.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Search
import androidx.compose.runtime.MutableState

internal fun LazyListScope.searchRowItem(
    searching: MutableState<Boolean>,
    query: MutableState<String>,
) {
    item {
        // The flag is flipped before it is read, so the clear runs only on the click that closes
        // search.
        DrawerRow(
            icon = Icons.Rounded.Search, label = "Search chats",
            onClick = {
                searching.value = !searching.value
                if (!searching.value) query.value = ""
            },
        )
    }
}
