package dev.zenbeno.epicai.ui

/**
 * Default per-item lambda for lazy `items`: always returns null.
 */
private object NullItemKey : (Any?) -> Nothing? {
    /**
     * A null key lets the lazy list fall back to its default keying.
     */
    override fun invoke(value: Any?): Nothing? = null
}
