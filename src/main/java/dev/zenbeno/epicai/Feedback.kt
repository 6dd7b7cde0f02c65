/*
 * Collects user feedback and crash reports and delivers them either by HTTP POST or by opening an
 * email. A default uncaught-exception handler saves the latest crash text to a file in app
 * storage; pendingCrash reads it back and clearCrash deletes it, so a caller can pass it as the
 * log argument of send or email. send builds a JSON body, adds a bearer token only when one
 * exists, and maps the reply to a Result.
 */
package dev.zenbeno.epicai

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object Feedback {
    /**
     * The getter rebuilds the path on every access, so App.instance must be set before any
     * crash-file call.
     */
    private val crashFile: File get() = File(App.instance.filesDir, "last_crash.txt")

    /** Įdiegia crash handler'į; uncaught exception įrašo stack trace (max 5500 simbolių) į failą. */
    fun installCrashHandler() {
        // The earlier handler is kept so it still runs after the file is written.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            try {
                val sw = java.io.StringWriter()
                e.printStackTrace(java.io.PrintWriter(sw))
                // writeText overwrites, so only the newest crash survives.
                crashFile.writeText("${java.util.Date()} · epic AI ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE}) · thread ${thread.name}\n${sw.toString().take(5500)}")
            } catch (_: Exception) {}
            previous?.uncaughtException(thread, e)
        }
    }

    /** Paskutinis dar neišsiųstas nulūžimas (arba null). */
    fun pendingCrash(): String? = try {
        // An empty file counts as no crash, and a read error also yields null.
        if (crashFile.exists() && crashFile.length() > 0) crashFile.readText() else null
    } catch (_: Exception) { null }

    fun clearCrash() { try { crashFile.delete() } catch (_: Exception) {} }

    fun deviceInfo(): String =
        "${deviceLine()} · epic AI ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})"

    class Result(val ok: Boolean, val message: String)

    /** Siunčia feedback'ą į Worker'į; ok=false jei serveris nepasiekiamas ar atmeta užklausą. */
    suspend fun send(kind: String, message: String, contact: String, includeDevice: Boolean, log: String?): Result {
        val token = Auth.token()   // login OPTIONAL — siunčiam tik jei prisijungęs zmogus
        return withContext(Dispatchers.IO) {
            try {
                val body = JSONObject()
                    .put("kind", kind)
                    .put("message", message.trim())
                    .put("contact", contact.trim())
                    .put("app", "epicai-android")
                if (includeDevice) body.put("version", "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})").put("device", deviceLine())
                if (!log.isNullOrBlank()) body.put("log", log)
                val headers = mutableMapOf("Content-Type" to "application/json")
                if (token != null) headers["Authorization"] = "Bearer $token"
                val r = Http.request("POST", "https://feedback-worker.example/api/feedback", body.toString(), headers, 20000)
                // A non-JSON body becomes an empty object, so the error branch is skipped.
                val j = try { JSONObject(r.text) } catch (_: Exception) { JSONObject() }
                when {
                    r.ok -> Result(true, "Sent. Thank you, it really helps.")
                    j.has("error") -> Result(false, j.optString("error"))
                    else -> Result(false, "Couldn't send it (${r.code}).")
                }
            } catch (e: Exception) {
                // Any exception during the request ends up here.
                Result(false, "Couldn't reach the server. Check your connection.")
            }
        }
    }

    /** Atidaro el.paštą su viskuo tekste. */
    fun email(ctx: Context, kind: String, message: String, includeDevice: Boolean, log: String?) {
        // Any unknown kind falls back to "feedback".
        val subj = "epic AI " + when (kind) { "bug" -> "bug report"; "idea" -> "idea"; else -> "feedback" }
        val dev = if (includeDevice) "\n\n— ${deviceInfo()}" else ""
        // A blank log is left out; each part is separated by a blank line.
        val body = message + dev + (if (!log.isNullOrBlank()) "\n\n$log" else "")
        Consent.mail(ctx, subj, body)
    }
}
