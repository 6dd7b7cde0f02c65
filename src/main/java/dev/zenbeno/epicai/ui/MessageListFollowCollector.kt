package dev.zenbeno.epicai.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/** Tracks whether the list should auto-follow the bottom based on the reported scroll state. */
internal fun MessageListFollowCollector(
    programmatic: MutableState<Boolean>,
    follow: MutableState<Boolean>,
): FlowCollector<Pair<Boolean, Boolean>> =
    FlowCollector<Pair<Boolean, Boolean>> { (atBottom, dragging) ->
        if (atBottom && !programmatic.value) follow.value = false
        else if (!atBottom && !dragging) follow.value = true
    }
