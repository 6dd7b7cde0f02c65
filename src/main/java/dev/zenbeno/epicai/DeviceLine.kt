package dev.zenbeno.epicai

import android.os.Build

/** Maker, model and Android version, e.g. "Google Pixel 8 · Android 15". */
fun deviceLine(): String =
    "${Build.MANUFACTURER.replaceFirstChar { it.uppercase() }} ${Build.MODEL} · Android ${Build.VERSION.RELEASE}"
