/*
 * Renders the view model's attachments as a horizontal row of 60 dp thumbnails, each with a remove
 * action, plus a placeholder tile while vm.attaching is above zero. It runs in an
 * AnimatedVisibilityScope, so its caller can animate the row in and out, and a cached copy of the
 * list keeps the old chips drawn during that exit.
 */
package dev.zenbeno.epicai.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.zenbeno.epicai.Attach
import dev.zenbeno.epicai.ChatViewModel

@Composable
internal fun AnimatedVisibilityScope.AttachmentRowContent(vm: ChatViewModel) {
    // Remembers the last non-empty list so the chips stay visible while the row animates out.
    val last = remember { arrayOf<List<Attach>>(emptyList()) }.also {
        // The array is a holder written during composition without causing recomposition, and
        // toList() copies the list so later changes to vm.attachments leave it unchanged.
        if (vm.attachments.isNotEmpty()) it[0] = vm.attachments.toList()
    }
    // The cache is used only when nothing is attached and nothing is pending, so with attaching
    // above zero an empty list is shown beside the placeholder.
    val list = if (vm.attachments.isEmpty() && vm.attaching == 0) last[0] else vm.attachments.toList()
    LazyRow(
        modifier = Modifier.padding(top = 8.dp, bottom = 2.dp),
        contentPadding = PaddingValues(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Keys by object identity, so each chip keeps its animation state as its neighbours are
        // removed.
        items(list.size, key = { System.identityHashCode(list[it]) }) { i ->
            val a = list[i]
            Box(
                Modifier.animateItem(
                    fadeInSpec = androidx.compose.animation.core.tween(180),
                    placementSpec = spring<androidx.compose.ui.unit.IntOffset>(dampingRatio = 0.9f, stiffness = 400f),
                    fadeOutSpec = androidx.compose.animation.core.tween(180),
                ),
            ) { AttachThumb(a, 60.dp, RemoveAttachmentAction(vm, a)) }
        }
        // Placeholder tile while an attachment is still being added.
        if (vm.attaching > 0) item(key = "attaching") { AttachThumb(vm.attaching, 60.dp) }
    }
}
