package dev.zenbeno.epicai.assist

import androidx.compose.runtime.MutableState
import dev.zenbeno.epicai.Store
import kotlinx.coroutines.delay

/** Shows the sheet after a short grace; on the first start only, begins
 *  listening (after a further pause) when the settings or the intent ask
 *  for it. */
internal suspend fun AssistActivity.assistStart(
    withMic: (() -> Unit) -> Unit,
    visible: MutableState<Boolean>,
) {
    // The 60 ms delay runs on every start, so the sheet reappears after recomposition even when
    // listening is skipped.
    delay(60)
    visible.value = true
    if (started) return
    started = true
    if (!Store.assistListens && !intent.getBooleanExtra(AssistActivity.EXTRA_LISTEN, false)) return
    // Waits 260 ms more, 320 ms after start in total, before opening the mic.
    delay(260)
    withMic { vm.startListening(fromAssist = true) }
}
