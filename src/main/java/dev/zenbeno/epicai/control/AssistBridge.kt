package dev.zenbeno.epicai.control

import android.app.assist.AssistStructure
import android.content.res.Resources
import android.graphics.Bitmap
import android.text.InputType
import android.util.DisplayMetrics

/** Snapshot from the system assistant for the current foreground app: the visible text of its
 *  windows plus an optional screenshot. */
object AssistBridge {
    class Data(val pkg: String?, val text: String, val shot: Bitmap?, val at: Long = System.currentTimeMillis())
    @Volatile var data: Data? = null
    @Volatile private var pendingPkg: String? = null
    @Volatile private var pendingText = ""
    @Volatile private var pendingShot: Bitmap? = null

    /** Forgets the previous snapshot and any pending parts. */
    fun reset() { data = null; pendingText = ""; pendingPkg = null; pendingShot = null }

    fun structure(s: AssistStructure?) {
        s ?: return
        val sb = StringBuilder()
        // Assist coordinates are in display pixels, so clip against the display size.
        val dm = Resources.getSystem().displayMetrics
        for (i in 0 until s.windowNodeCount) {
            val w = s.getWindowNodeAt(i)
            walk(dm, sb, w.rootViewNode, 0, w.left, w.top)
        }
        pendingText = sb.toString()
        pendingPkg = s.activityComponent?.packageName
        publish()
    }

    private fun walk(dm: android.util.DisplayMetrics, b: StringBuilder, n: AssistStructure.ViewNode, depth: Int, ox: Int, oy: Int) {
        // Bounds recursion; nodes deeper than 40 levels are dropped.
        if (depth > 40) return
        if (n.visibility != android.view.View.VISIBLE) return
        val l = ox + n.left; val t = oy + n.top
        // Zero-sized nodes are still walked; sized ones must overlap the display.
        if (n.width > 0 && n.height > 0 &&
            (l >= dm.widthPixels || t >= dm.heightPixels ||
            l + n.width <= 0 || t + n.height <= 0)) return
        // Password fields contribute no text.
        val skip = (n.inputType and InputType.TYPE_MASK_VARIATION).let {
            it == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
                it == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD ||
                it == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        }
        // Blank text falls back to the content description.
        val txt = if (!skip) (n.text?.toString()?.takeIf { it.isNotBlank() } ?: n.contentDescription?.toString()?.takeIf { it.isNotBlank() }) else null
        // The cap is checked before appending, so the text can run up to 301 characters past
        // 12,000; replacing newlines keeps one element per line.
        if (txt != null && b.length < 12_000) b.append(txt.replace('\n', ' ').take(300)).append('\n')
        // Children are offset from this node's origin minus its scroll, so their coordinates stay
        // in display pixels.
        for (i in 0 until n.childCount) walk(dm, b, n.getChildAt(i), depth + 1, l - n.scrollX, t - n.scrollY)
    }

    fun screenshot(b: Bitmap?) { pendingShot = b; publish() }

    /**
     * Publishes whatever parts have arrived so far, so until both calls have run, data may lack
     * the text or the screenshot.
     */
    private fun publish() { data = Data(pendingPkg, pendingText, pendingShot) }
}
