package dev.zenbeno.epicai

/** A picture drawn for a reply; the image itself is a file kept by [Pics] under [id]. */
data class Pic(val id: String, val w: Int, val h: Int, val best: Boolean, val prompt: String)
