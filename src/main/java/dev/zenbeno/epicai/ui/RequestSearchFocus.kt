package dev.zenbeno.epicai.ui

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

/**
 * Wait briefly, then focus the search field.
 */
internal suspend fun requestSearchFocus(requester: FocusRequester) {
    // The short wait lets the field be placed before focus is requested; failures are swallowed.
    delay(150)
    try {
        requester.requestFocus()
    } catch (_: Exception) {
        // focus request failures are ignored
    }
}
