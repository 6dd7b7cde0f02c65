package dev.zenbeno.epicai.ui

/**
 * Resolves the content type for the item at index [i] by applying
 * [contentType] to the captured [items].
 */
private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    /**
     * Boxed index from the lazy list is narrowed to Int; a non-Number value throws
     * ClassCastException.
     */
    override fun invoke(value: Any?): Any? = invoke((value as Number).toInt())

    /**
     * Looks up the item at this index in the captured list; an index outside it throws.
     */
    operator fun invoke(i: Int): Any? = contentType(items[i])
}
