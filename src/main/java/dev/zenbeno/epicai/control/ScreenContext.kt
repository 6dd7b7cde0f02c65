package dev.zenbeno.epicai.control

import android.graphics.Bitmap

/** What we managed to read off the current screen right now. */
class ScreenContext(
    val app: String,
    val text: String?,
    val image: Bitmap?,
    val pictureSkipped: Boolean = false,
)
