package dev.zenbeno.epicai

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale

/** On-device text-to-speech for replies; markup is stripped before reading. */
object Speaker {
    @Volatile
    var speaking = false
        private set
    private var ready = false
    private var queued: Pair<String, () -> Unit>? = null
    private var tts: TextToSpeech? = null
    // The engine reports done on its own thread while speak and stop run on the caller's.
    private val callbacks: MutableMap<String, () -> Unit> = java.util.Collections.synchronizedMap(HashMap())
    private var counter = 0

    fun init(ctx: Context) {
        if (tts != null) return
        tts = TextToSpeech(ctx.applicationContext) { status ->
            ready = status == TextToSpeech.SUCCESS
            if (ready) {
                tts?.language = Locale.getDefault()
                // The queued reply is cleared before speak runs, so it is spoken at most once.
                queued?.let { (t, c) -> queued = null; speak(t, c) }
            }
        }.apply {
            setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(u: String?) { speaking = true }
                // Errors also clear the flag and run the callback, so callers waiting on onDone
                // are not left hanging.
                // A long reply's earlier pieces ("id-i") finish while the rest is still read.
                override fun onDone(u: String?) { if (u?.contains('-') != true) { speaking = false; callbacks.remove(u)?.invoke() } }
                @Deprecated("Deprecated in Java")
                override fun onError(u: String?) { speaking = false; callbacks.remove(u)?.invoke() }
            })
        }
    }

    /** Strip markup so a reply reads naturally; code is announced, not read. */
    fun spoken(md: String): String =
        md.replace(Regex("```.*?```", RegexOption.DOT_MATCHES_ALL), " (code is shown on screen) ")
            .replace(Regex("\\[([^\\]]+)]\\([^)]+\\)"), "$1")
            .replace(Regex("[*_`#>~|]"), "")
            .replace(Regex("\\$+"), "")
            .replace(Regex("\\s+"), " ")
            .trim()

    fun speak(markdown: String, onDone: () -> Unit = {}) {
        val text = spoken(markdown)
        // An empty result after stripping completes at once without touching the engine.
        if (text.isEmpty()) { onDone(); return }
        val engine = tts
        // Only the latest request is held until the engine is ready; an earlier queued one is
        // replaced.
        if (engine == null || !ready) { queued = text to onDone; return }
        val id = "u${counter++}"
        // The flush below cuts off an earlier reply, whose callback is dropped as in stop().
        callbacks.clear()
        callbacks[id] = onDone
        // Long replies are split into 3500-character pieces, so a 7200-character reply becomes
        // three utterances.
        val chunks = text.chunked(3500)
        chunks.forEachIndexed { i, piece ->
            val mode = if (i == 0) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD
            // Only the last piece carries the plain id, so onDone fires once, after the whole
            // reply finishes.
            engine.speak(piece, mode, null, if (i == chunks.lastIndex) id else "$id-$i")
        }
    }

    fun stop() {
        tts?.stop()
        speaking = false
        // Pending callbacks are dropped rather than invoked, so a stopped reply never reports
        // completion.
        callbacks.clear()
    }
}
