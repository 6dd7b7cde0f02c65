/*
 * Turns a list index into a key by passing both the index and its item to the key function.
 */
package dev.zenbeno.epicai.ui

internal class IndexedKeyLambda2(
    private val key: (Int, Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
