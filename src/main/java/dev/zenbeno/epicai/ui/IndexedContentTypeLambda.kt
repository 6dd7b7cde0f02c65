package dev.zenbeno.epicai.ui

// Content type lookup: every item shares the null content type.
internal class IndexedContentTypeLambda(
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The lookup still throws for an out-of-range index, though the item is discarded.
        items[index]
        return null
    }
}
