package dev.zenbeno.epicai.control

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface

/** Draws numbered labels onto a screenshot over the interactive elements.
 *  Pure bitmap work, no screen access. */
object Marks {
    /** Labels every clickable, editable or checkable element. A copy is
     *  returned; if copying fails, the source bitmap is returned as is. */
    fun draw(src: Bitmap, els: List<El>): Bitmap {
        // The copy is mutable ARGB_8888 so the canvas can draw on it; a null or failed copy
        // returns the source unmarked.
        val bmp = try { src.copy(Bitmap.Config.ARGB_8888, true) } catch (_: Exception) { null }
            ?: return src
        val cv = Canvas(bmp)
        val w = bmp.width.toFloat(); val h = bmp.height.toFloat()
        val box = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // The stroke grows with width but is never under 2 px, so a 1080 px screen gets 3 px.
            style = Paint.Style.STROKE; strokeWidth = maxOf(2f, w / 360f)
            color = Color.argb(225, 255, 45, 125)
        }
        val pill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(240, 255, 45, 125) }
        val txt = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // The text size is a thirtieth of the width, so a 1080 px screen gets 36 px.
            color = Color.WHITE; textSize = w / 30f; typeface = Typeface.DEFAULT_BOLD
        }
        for (e in els) {
            // Only elements a user can tap, type into or toggle get a label; checked is null for
            // non-checkable ones.
            if (!e.clickable && !e.editable && e.checked == null) continue
            val r = e.rect
            // Elements under 14 px in either dimension are skipped.
            if (r.width() < 14 || r.height() < 14) continue
            // Skip screen-spanning containers marked clickable.
            if (r.width() > w * 0.96f && r.height() > h * 0.6f) continue
            // Each edge is clamped to the bitmap, so boxes partly offscreen are drawn only where
            // they are visible.
            val l = r.left.toFloat().coerceIn(0f, w); val t = r.top.toFloat().coerceIn(0f, h)
            val rr = r.right.toFloat().coerceIn(0f, w); val bb = r.bottom.toFloat().coerceIn(0f, h)
            cv.drawRect(l, t, rr, bb, box)
            val label = e.id.toString()
            val tw = txt.measureText(label) + txt.textSize * 0.5f
            val th = txt.textSize * 1.15f
            // Pill at the box's top-left corner, clamped onscreen.
            val pl = l.coerceAtMost(w - tw); val pt = t.coerceAtMost(h - th)
            val pr = RectF(pl, pt, pl + tw, pt + th)
            cv.drawRoundRect(pr, th / 4, th / 4, pill)
            // The text is inset by a quarter of the text size, with its baseline at 82% of the
            // pill height.
            cv.drawText(label, pl + txt.textSize * 0.25f, pt + th * 0.82f, txt)
        }
        return bmp
    }
}
