/*
 * Every index maps to the null content type; reading the item only bounds-checks the index.
 */
package dev.zenbeno.epicai.ui

internal class IndexedContentTypeLambda2(
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
