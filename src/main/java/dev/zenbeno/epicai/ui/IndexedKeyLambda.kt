package dev.zenbeno.epicai.ui

// Maps a list index to the item key produced by the given key function.
internal class IndexedKeyLambda(
    private val key: (Int, Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when index is outside items.
     */
    override fun invoke(index: Int): Any? = key(index, items[index])
}
