package dev.zenbeno.epicai.assist

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import dev.zenbeno.epicai.Store

/**
 * The always-on wake word. While it is switched on and a Picovoice key is set, WakeService keeps
 * Porcupine listening and opens the assistant sheet when it hears the word.
 */
object Wake {
    /** Why the wake word stopped, shown on the Settings page; null while nothing went wrong. */
    var error by mutableStateOf<String?>(null)
        /**
         * Only this module sets the reason; Settings only reads it.
         */
        internal set

    /** True while the assistant sheet is up; the sheet needs the microphone itself. */
    @Volatile internal var paused = false

    /** Starts the service when the switch is on and a key is set, else stops it. Call it again
     *  after either changes. */
    fun start(ctx: Context) {
        val app = ctx.applicationContext
        val service = Intent(app, WakeService::class.java)
        // Each call clears the old reason, even when the service is then stopped.
        error = null
        // When the switch is off or the key is blank, the service is stopped.
        if (!Store.wakeWord || Store.picovoiceKey.isBlank()) { app.stopService(service); return }
        ContextCompat.startForegroundService(app, service)
    }

    /**
     * With no service running, only the flag changes; onStartCommand reads it later.
     */
    fun pause() { paused = true; WakeService.instance?.listen(false) }

    fun resume() { paused = false; WakeService.instance?.listen(true) }
}
