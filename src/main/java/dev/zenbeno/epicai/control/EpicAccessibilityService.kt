package dev.zenbeno.epicai.control

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Path
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.view.Display
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The accessibility service behind screen reading and phone control: it reads the active window
 * into a [ScreenRead], takes screenshots and acts on the screen (clicks, text, scrolls, global
 * buttons, gestures). Only one runs at a time; [instance] is set while Android has it connected.
 */
class EpicAccessibilityService : AccessibilityService() {
    companion object {
        /**
         * Only the service sets it: on connect, and cleared on destroy.
         */
        @Volatile var instance: EpicAccessibilityService? = null
            private set

        /** The last package other than this app that came to the foreground. */
        @Volatile var lastForeground: String? = null
            private set

        /**
         * At most 300 elements per read, with ids 1 to 300.
         */
        private const val MAX_ELS = 300
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        // Only window changes update the foreground app.
        if (event?.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        val pkg = event.packageName?.toString() ?: return
        // This app's own windows never overwrite it.
        if (pkg != packageName) lastForeground = pkg
    }

    override fun onInterrupt() {}

    override fun onDestroy() {
        if (instance === this) instance = null
        super.onDestroy()
    }

    /** The app's name as the launcher shows it; the package name when it can't be found. */
    fun labelOf(pkg: String): String = try {
        // An unknown package falls back to its own name.
        packageManager.getApplicationLabel(packageManager.getApplicationInfo(pkg, 0)).toString()
    } catch (_: PackageManager.NameNotFoundException) { pkg }

    /**
     * Reads the screen: the topmost app window that isn't this app's own (so a sheet over an app
     * reads the app), else the active window. Null when there is no window to read.
     */
    fun read(): ScreenRead? {
        val roots = try {
            // If reading the window list throws, the active window is used.
            windows.filter { it.type == AccessibilityWindowInfo.TYPE_APPLICATION }.mapNotNull { it.root }
        } catch (_: Exception) { emptyList() }
        // Skips this app's own window, so a sheet over an app reads the app.
        val root = roots.firstOrNull { it.packageName?.toString() != packageName } ?: rootInActiveWindow ?: return null
        val pkg = root.packageName?.toString().orEmpty()
        // Node bounds are in display pixels, so clip against the display size.
        val dm = Resources.getSystem().displayMetrics
        val screen = Rect(0, 0, dm.widthPixels, dm.heightPixels)
        val els = ArrayList<El>()
        // False when the element cap cut the walk; the ScreenRead gets the opposite.
        val full = walk(root, 0, screen, els)
        return ScreenRead(pkg, labelOf(pkg), dm.widthPixels, dm.heightPixels, els, !full)
    }

    /** Adds the node and its subtree to [out]; false once the element cap was hit. */
    private fun walk(n: AccessibilityNodeInfo, depth: Int, screen: Rect, out: MutableList<El>): Boolean {
        // Nodes deeper than 40 are skipped, but the walk goes on.
        if (depth > 40) return true
        // An invisible node is skipped along with its whole subtree.
        if (!n.isVisibleToUser) return true
        // The intersect below clips r in place, so the stored rect is only the on-screen part.
        val r = Rect().also { n.getBoundsInScreen(it) }
        // Zero-sized nodes are still walked; sized ones must overlap the screen.
        if (r.width() > 0 && r.height() > 0 && !r.intersect(screen)) return true
        val editable = n.isEditable
        val checkable = n.isCheckable
        // Password fields show their description or hint, never their text.
        val label = (if (n.isPassword) null else n.text?.toString()?.takeIf { it.isNotBlank() })
            ?: n.contentDescription?.toString()?.takeIf { it.isNotBlank() }
            ?: (if (editable || n.isPassword) n.hintText?.toString() else null).orEmpty()
        // Only labelled or actionable nodes become elements; the rest are walked through.
        if (label.isNotBlank() || n.isClickable || editable || n.isScrollable || checkable) {
            // At the cap, false stops the walk all the way up.
            if (out.size >= MAX_ELS) return false
            // Ids follow walk order from 1. Labels are made one line, trimmed and cut to 200
            // characters.
            out += El(out.size + 1, kindOf(n), label.replace('\n', ' ').trim().take(200), r,
                n.isClickable || n.isLongClickable, editable, n.isScrollable,
                if (checkable) n.isChecked else null, n.isPassword, n)
        }
        for (i in 0 until n.childCount) {
            val c = n.getChild(i) ?: continue
            if (!walk(c, depth + 1, screen, out)) return false
        }
        return true
    }

    private fun kindOf(n: AccessibilityNodeInfo): String {
        val c = n.className?.toString().orEmpty()
        return when {
            // The first match wins. ToggleButton and RadioButton end in "Button", so they are
            // tested before the button case.
            n.isEditable || c.endsWith("EditText") -> "field"
            c.endsWith("CheckBox") -> "checkbox"
            c.contains("Switch") || c.endsWith("ToggleButton") -> "switch"
            c.endsWith("RadioButton") -> "radio"
            c.endsWith("Button") -> "button"
            c.endsWith("ImageView") -> "image"
            c.endsWith("SeekBar") -> "slider"
            n.isScrollable -> "list"
            n.isClickable -> "button"
            c.endsWith("TextView") || n.text != null -> "text"
            else -> "view"
        }
    }

    /** A screenshot of the display (API 30+), or null when Android can't give one. */
    suspend fun screenshot(): Bitmap? {
        // takeScreenshot needs API 30.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
        // Gives null after 3 s without an answer.
        return withTimeoutOrNull(3000) {
            suspendCancellableCoroutine { cont ->
                try {
                    takeScreenshot(Display.DEFAULT_DISPLAY, mainExecutor, object : TakeScreenshotCallback {
                        override fun onSuccess(result: ScreenshotResult) {
                            // A hardware bitmap can't be drawn on, so a software copy is kept.
                            val bmp = try {
                                // The hardware buffer is closed whether the copy works or not.
                                Bitmap.wrapHardwareBuffer(result.hardwareBuffer, result.colorSpace)
                                    ?.copy(Bitmap.Config.ARGB_8888, false)
                            } catch (_: Exception) { null } finally { result.hardwareBuffer.close() }
                            // A result after the timeout, or a second one, is dropped.
                            if (cont.isActive) cont.resume(bmp)
                        }
                        override fun onFailure(errorCode: Int) { if (cont.isActive) cont.resume(null) }
                    })
                } catch (_: Exception) { if (cont.isActive) cont.resume(null) }
            }
        }
    }

    /** Clicks the element, or its nearest clickable parent, else taps its middle. */
    suspend fun click(e: El): Boolean {
        var n: AccessibilityNodeInfo? = e.node
        var hops = 0
        // Climbs at most 6 parents.
        while (n != null && hops < 6) {
            if (n.isClickable) return n.performAction(AccessibilityNodeInfo.ACTION_CLICK)
            n = n.parent; hops++
        }
        // With no clickable node within reach, the element's centre is tapped.
        return tap(e.rect.exactCenterX(), e.rect.exactCenterY())
    }

    /** Replaces a field's text; never a password field. [enter] presses the keyboard's enter. */
    fun setText(e: El, text: String, enter: Boolean = false): Boolean {
        if (e.password || e.node.isPassword) return false
        // Focus comes first; its result isn't checked.
        e.node.performAction(AccessibilityNodeInfo.ACTION_FOCUS)
        val ok = e.node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, Bundle().apply {
            putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text)
        })
        // ACTION_IME_ENTER needs API 30; below that, enter is ignored.
        if (ok && enter && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            e.node.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_IME_ENTER.id)
        return ok
    }

    /**
     * Scrolls the element (or the first scrollable one) toward [direction] (up, down, left,
     * right); without a scrollable element, swipes the screen.
     */
    suspend fun scroll(direction: String, e: El? = null): Boolean {
        // An element that can't scroll falls back to the first scrollable one on a fresh read.
        val target = e?.takeIf { it.scrollable } ?: read()?.els?.firstOrNull { it.scrollable }
        if (target != null) {
            // Anything but down or right scrolls backward.
            val forward = direction == "down" || direction == "right"
            if (target.node.performAction(if (forward) AccessibilityNodeInfo.ACTION_SCROLL_FORWARD
                else AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD)) return true
        }
        // A failed or missing scroll action falls back to a swipe. On a 2400 px tall screen, down
        // swipes from 1680 to 720.
        val dm = Resources.getSystem().displayMetrics
        val w = dm.widthPixels.toFloat(); val h = dm.heightPixels.toFloat()
        // Content follows the finger, so scrolling down swipes up.
        return when (direction) {
            "up" -> swipe(w / 2, h * 0.3f, w / 2, h * 0.7f)
            "left" -> swipe(w * 0.2f, h / 2, w * 0.8f, h / 2)
            "right" -> swipe(w * 0.8f, h / 2, w * 0.2f, h / 2)
            else -> swipe(w / 2, h * 0.7f, w / 2, h * 0.3f)
        }
    }

    /** Back, home or recents. */
    fun global(kind: String): Boolean = performGlobalAction(when (kind) {
        "home" -> GLOBAL_ACTION_HOME
        "recents" -> GLOBAL_ACTION_RECENTS
        else -> GLOBAL_ACTION_BACK
    })

    /**
     * A 60 ms stroke at one point.
     */
    suspend fun tap(x: Float, y: Float): Boolean =
        gesture(Path().apply { moveTo(x, y) }, 60)

    suspend fun swipe(x1: Float, y1: Float, x2: Float, y2: Float, ms: Long = 350): Boolean =
        gesture(Path().apply { moveTo(x1, y1); lineTo(x2, y2) }, ms)

    /** Dispatches one stroke and waits for Android to finish it; with no word back within a
     *  second past the stroke, the dispatch result stands. */
    private suspend fun gesture(p: Path, ms: Long): Boolean {
        val g = GestureDescription.Builder().addStroke(GestureDescription.StrokeDescription(p, 0, ms)).build()
        var sent = false
        // A 350 ms swipe waits up to 1350 ms. On timeout, the answer is whether Android took the
        // dispatch.
        return withTimeoutOrNull(ms + 1000) {
            suspendCancellableCoroutine { cont ->
                sent = dispatchGesture(g, object : GestureResultCallback() {
                    override fun onCompleted(d: GestureDescription?) { if (cont.isActive) cont.resume(true) }
                    override fun onCancelled(d: GestureDescription?) { if (cont.isActive) cont.resume(false) }
                }, null)
                // A refused dispatch returns false at once.
                if (!sent && cont.isActive) cont.resume(false)
            }
        } ?: sent
    }
}
