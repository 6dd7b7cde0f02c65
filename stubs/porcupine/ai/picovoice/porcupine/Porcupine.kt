// A stand-in for Picovoice's Porcupine wake-word SDK, which is not served here. It holds only the
// members epic AI's Wake (dev.zenbeno.epicai.assist.WakeService) calls, written from those calls.
// It stands for the SDK's licence check and never passes it: every build() refuses the access key,
// so the wake word never listens with this stand-in. Put the real SDK in its place to use it.
package ai.picovoice.porcupine

import android.content.Context

open class PorcupineException(message: String?) : Exception(message)

/** What the licence check throws when it does not accept the access key. */
class PorcupineActivationException(message: String?) : PorcupineException(message)

class Porcupine private constructor() {
    enum class BuiltInKeyword { HEY_GOOGLE }
}

/** Called with the index of the keyword that was heard. */
fun interface PorcupineManagerCallback {
    fun invoke(keywordIndex: Int)
}

class PorcupineManager private constructor() {
    class Builder {
        fun setAccessKey(accessKey: String): Builder = this
        fun setKeyword(keyword: Porcupine.BuiltInKeyword): Builder = this

        /** The licence check: this stand-in refuses every key. */
        fun build(context: Context, callback: PorcupineManagerCallback): PorcupineManager =
            throw PorcupineActivationException("Picovoice did not accept the access key.")
    }

    /**
     * start() and stop() do nothing here; in the SDK they start and stop listening to the
     * microphone.
     */
    fun start() {}
    fun stop() {}
    fun delete() {}
}
