package dev.zenbeno.epicai.ui

/**
 * Resolves the key for the item at index [i] by applying [key] to the
 * captured [items].
 */
private class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    /**
     * The lazy list passes the index boxed; a non-Number value throws ClassCastException.
     */
    override fun invoke(value: Any?): Any? = invoke((value as Number).toInt())

    /**
     * Index must lie within items, otherwise IndexOutOfBoundsException is thrown.
     */
    operator fun invoke(i: Int): Any? = key(items[i])
}
