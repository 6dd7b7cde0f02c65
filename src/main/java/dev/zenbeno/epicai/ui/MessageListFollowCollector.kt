package dev.zenbeno.epicai.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Tracks whether the list should auto-follow the bottom based on the reported scroll state: whether
 * the list is away from its newest end, and whether it is being dragged.
 */
internal fun MessageListFollowCollector(
    programmatic: MutableState<Boolean>,
    follow: MutableState<Boolean>,
): FlowCollector<Pair<Boolean, Boolean>> =
    FlowCollector<Pair<Boolean, Boolean>> { (away, dragging) ->
        if (away && !programmatic.value) follow.value = false
        else if (!away && !dragging) follow.value = true
    }
