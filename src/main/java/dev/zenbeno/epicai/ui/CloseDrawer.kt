package dev.zenbeno.epicai.ui

import androidx.compose.material3.DrawerState

/**
 * Closes the drawer from within a coroutine.
 */
internal suspend fun closeDrawer(state: DrawerState) {
    // close() suspends until the closing animation ends or is interrupted.
    state.close()
}
