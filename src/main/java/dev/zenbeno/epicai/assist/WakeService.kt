package dev.zenbeno.epicai.assist

import ai.picovoice.porcupine.Porcupine
import ai.picovoice.porcupine.PorcupineException
import ai.picovoice.porcupine.PorcupineManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import dev.zenbeno.epicai.R
import dev.zenbeno.epicai.Store

/** Wake's microphone foreground service: runs the Porcupine manager and opens the sheet, ready to
 *  listen, when the wake word is heard. */
class WakeService : Service() {
    private var porcupine: PorcupineManager? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Set first, so Wake.pause and Wake.resume reach this service.
        instance = this
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL, "Wake word", NotificationManager.IMPORTANCE_MIN))
        // startForegroundService requires startForeground soon after, or Android stops the app, so
        // it is called in onCreate.
        startForeground(ID, Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_epic)
            .setContentTitle("Listening for the wake word")
            .setOngoing(true)
            .build())
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A repeat start command keeps the running manager instead of building a second one.
        if (porcupine == null) {
            try {
                porcupine = PorcupineManager.Builder()
                    .setAccessKey(Store.picovoiceKey)
                    .setKeyword(Porcupine.BuiltInKeyword.HEY_GOOGLE)
                    .build(this) { heard() }
            } catch (e: PorcupineException) {
                fail(e)
                // Not sticky: a restart with the same key would only fail again.
                return START_NOT_STICKY
            }
            // Honours a pause that began before the manager existed.
            listen(!Wake.paused)
        }
        return START_STICKY
    }

    /** Starts or stops Porcupine's microphone while the service stays up. */
    internal fun listen(on: Boolean) {
        try {
            if (on) porcupine?.start() else porcupine?.stop()
        } catch (e: PorcupineException) {
            fail(e)
        }
    }

    private fun heard() {
        startActivity(Intent(this, AssistActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra(AssistActivity.EXTRA_LISTEN, true))
    }

    /** Porcupine refused to run (the key, the microphone): stop, and keep the reason for Settings. */
    private fun fail(e: PorcupineException) {
        Wake.error = "The wake word stopped: ${e.message ?: "Porcupine could not start."}"
        stopSelf()
    }

    override fun onDestroy() {
        // Cleared only if no newer service has taken its place.
        if (instance === this) instance = null
        // stop() may throw; delete() still runs afterwards.
        porcupine?.let { p -> try { p.stop() } catch (_: PorcupineException) {}; p.delete() }
        porcupine = null
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "wake"
        private const val ID = 7
        @Volatile internal var instance: WakeService? = null
    }
}
