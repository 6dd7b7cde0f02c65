package dev.zenbeno.epicai.assist

/** True while the input bar's camera, photo or file picker is open, so the sheet stays open when
 *  the picker covers it. */
object Picking {
    /**
     * Volatile, so a change is seen from any thread.
     */
    @Volatile var active = false
}
