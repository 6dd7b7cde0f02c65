package dev.zenbeno.epicai.ui

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

// JavaScript bridge that reports the rendered content height.
internal class VizBridge(val onHeight: (Int) -> Unit) {
    /**
     * The handler is bound to the main looper because JavaScript calls arrive off the UI thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * This annotation is what exposes the method to page scripts under the name h.
     */
    @JavascriptInterface
    fun h(px: Int) {
        // Marshal to the UI thread; the reported height is clamped to 80..900px.
        main.post { onHeight(px.coerceIn(80, 900)) }
    }
}
