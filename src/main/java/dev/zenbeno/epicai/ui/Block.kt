/*
 * Closed set of block kinds a Markdown render produces; because it is sealed, a when over Block
 * can cover every case without an else branch.
 */
package dev.zenbeno.epicai.ui

import androidx.compose.ui.text.style.TextAlign

/** One rendered Markdown block. */
internal sealed interface Block {
    class Head(val level: Int, val text: String) : Block
    class Para(val text: String) : Block
    class Quote(val text: String) : Block
    /**
     * Unlike every other field here, more is mutable and starts empty, so it can be filled in
     * after construction.
     */
    class Item(val marker: String, val text: String, val level: Int) : Block { var more = "" }
    class Code(val lang: String, val code: String) : Block
    class Table(val rows: List<List<String>>, val aligns: List<TextAlign?>) : Block
    class Viz(val html: String, val done: Boolean) : Block
    class Image(val alt: String, val url: String) : Block
    class Math(val tex: String) : Block
    data object Rule : Block
}
