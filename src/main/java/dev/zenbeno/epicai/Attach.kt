package dev.zenbeno.epicai

import android.graphics.Bitmap

// A picked file: the parts sent to the model plus what the chat bubble shows.
class Attach(
    val name: String,
    val jpegs: List<ByteArray> = emptyList(), // what the model sees
    val text: String? = null,                 // what the model reads
    val thumb: Bitmap? = null,                // what the bubble shows
    val note: String? = null,                 // e.g. "first 6 of 42 pages", "first 12000 characters"
    val isPdf: Boolean = false,
)
