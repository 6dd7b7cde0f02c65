package dev.zenbeno.epicai.control

import android.accessibilityservice.AccessibilityService
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/**
 * Windows drawn over other apps through the accessibility service: a short-lived answer card
 * ([flash]) and, while a phone task runs, the control pill (what it is doing and how far it
 * got; tap = tell epic AI something, Pause, Stop; a Yes/No question before a risky tap).
 */
class Overlay(private val service: AccessibilityService) {
    /**
     * Density turns the dp sizes below into pixels, e.g. 22 dp at density 2.75 is 60.5 px.
     */
    private val wm = service.getSystemService(WindowManager::class.java)
    private val main = Handler(Looper.getMainLooper())
    private val dp = service.resources.displayMetrics.density

    /**
     * Null whenever no pill is on screen. The four views below are set only by showPill, so
     * progress and ask check this before touching them.
     */
    private var pill: LinearLayout? = null
    private lateinit var status: TextView
    private lateinit var bar: ProgressBar
    private lateinit var first: TextView
    private lateinit var second: TextView

    /**
     * The accessibility overlay type lets the service draw over other apps. Not focusable, so the
     * app underneath keeps key input. horizontalMargin 0.04 leaves 4% of the width free at each
     * side.
     */
    private fun params(gravity: Int, y: Int) = WindowManager.LayoutParams(
        WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
        PixelFormat.TRANSLUCENT
    ).apply { this.gravity = gravity; this.y = y; horizontalMargin = 0.04f }

    private fun card() = GradientDrawable().apply {
        // Alpha 238 of 255 makes the card nearly opaque.
        cornerRadius = 22 * dp; setColor(Color.argb(238, 24, 24, 30))
    }

    private fun label(text: String, size: Float, color: Int = Color.WHITE) = TextView(service).apply {
        this.text = text; textSize = size; setTextColor(color)
    }

    private fun button(text: String) = label(text, 14f, Color.rgb(255, 120, 170)).apply {
        setPadding((12 * dp).toInt(), (8 * dp).toInt(), (12 * dp).toInt(), (8 * dp).toInt())
    }

    /** Shows [text] near the bottom of the screen for [ms]; a tap dismisses it sooner. */
    fun flash(text: String, ms: Long = 7000L) {
        // Views and window manager calls must run on the main thread, whatever thread flash is
        // called from.
        main.post {
            val v = label(text, 15f).apply {
                maxLines = 10; ellipsize = TextUtils.TruncateAt.END; background = card()
                setPadding((18 * dp).toInt(), (14 * dp).toInt(), (18 * dp).toInt(), (14 * dp).toInt())
            }
            // removeView throws once the view is gone, so a second removal does nothing.
            val remove = Runnable { try { wm.removeView(v) } catch (_: Exception) {} }
            // A tap cancels the timed removal first, so the view is removed once.
            v.setOnClickListener { main.removeCallbacks(remove); remove.run() }
            // If the window cannot be added, no removal is scheduled.
            try { wm.addView(v, params(Gravity.BOTTOM, (96 * dp).toInt())) } catch (_: Exception) { return@post }
            main.postDelayed(remove, ms)
        }
    }

    /** Puts the control pill at the top of the screen. */
    fun showPill(onTell: () -> Unit, onPause: () -> Unit, onStop: () -> Unit) {
        // A second call keeps the first pill and its first set of callbacks.
        if (pill != null) return
        status = label("Getting started…", 14f).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END }
        first = button("Pause"); second = button("Stop")
        bar = ProgressBar(service, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 }
        val row = LinearLayout(service).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            // Width 0 with weight 1 gives the status every pixel the two buttons leave.
            addView(status, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(first); addView(second)
        }
        val p = LinearLayout(service).apply {
            orientation = LinearLayout.VERTICAL; background = card()
            setPadding((16 * dp).toInt(), (8 * dp).toInt(), (8 * dp).toInt(), (8 * dp).toInt())
            addView(row); addView(bar)
            setOnClickListener { onTell() }
        }
        // The listeners are set before the pill is added, so the first tap already reaches them.
        normal(onPause, onStop)
        // pill is set only after addView succeeds; after a failure progress and ask do nothing and
        // showPill can try again.
        try { wm.addView(p, params(Gravity.TOP, (36 * dp).toInt())); pill = p } catch (_: Exception) {}
    }

    /** The pill's buttons back to Pause (or Resume) and Stop. */
    private fun normal(onPause: () -> Unit, onStop: () -> Unit) {
        // The first button's label is left to the caller: progress sets Pause or Resume.
        first.setOnClickListener { onPause() }
        second.text = "Stop"; second.setOnClickListener { onStop() }
    }

    /** What the task is doing now and how far it got ([step] of [of]). */
    fun progress(text: String, step: Int, of: Int, paused: Boolean) {
        if (pill == null) return
        status.text = text
        // Percent of the bar: step 3 of 8 gives 300 / 8 = 37. An of of 0 divides by 1, and the
        // result is clamped to 0..100.
        bar.progress = (step * 100 / of.coerceAtLeast(1)).coerceIn(0, 100)
        first.text = if (paused) "Resume" else "Pause"
    }

    /** Asks a yes/no [question] on the pill; the answer goes to [onAnswer] once. */
    fun ask(question: String, onAnswer: (Boolean) -> Unit, onPause: () -> Unit, onStop: () -> Unit) {
        if (pill == null) return
        status.text = question
        first.text = "Yes"; second.text = "No"
        // Each answer puts back the Pause and Stop listeners before calling onAnswer, so a second
        // tap cannot answer again.
        first.setOnClickListener { normal(onPause, onStop); first.text = "Pause"; onAnswer(true) }
        second.setOnClickListener { normal(onPause, onStop); first.text = "Pause"; onAnswer(false) }
    }

    fun hidePill() {
        // The pill is forgotten even if removal fails, so showPill can add a new one.
        pill?.let { try { wm.removeView(it) } catch (_: Exception) {} }
        pill = null
    }
}
