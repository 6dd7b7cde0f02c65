/*
 * Turns a picked content URI into an Attach by routing on MIME type or file extension to an image,
 * PDF or text reader. Photos are downscaled and flattened onto white before JPEG encoding. PDFs
 * render a few pages at a fixed width. Text is capped both in bytes and in characters. Every
 * failure ends in an IOException whose message is meant for the user.
 */
package dev.zenbeno.epicai

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageDecoder
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.provider.OpenableColumns
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.io.IOException

object Attachments {
    const val MAX = 8
    private const val IMAGE_SIDE = 1600
    private const val PDF_PAGES = 6   // pages actually read per document
    // Extensions the text path reads regardless of the MIME the provider reports.
    private val textExt = setOf(
        "txt", "md", "markdown", "csv", "tsv", "json", "log", "xml", "html", "htm", "yml", "yaml",
        "ini", "toml", "conf", "cfg", "properties", "kt", "java", "js", "mjs", "ts", "tsx", "jsx",
        "py", "c", "cpp", "h", "hpp", "cs", "go", "rs", "rb", "php", "sh", "bat", "ps1", "sql",
        "css", "svg", "tex", "lua",
    )

    /**
     * Encodes the whole bitmap in memory at quality 80 unless the caller passes another value, as
     * pdf does with 78.
     */
    fun jpeg(b: Bitmap, quality: Int = 80): ByteArray =
        ByteArrayOutputStream().also { b.compress(Bitmap.CompressFormat.JPEG, quality, it) }.toByteArray()

    private fun thumbOf(b: Bitmap): Bitmap {
        // Scales toward a 360 px long edge, so 1600x1200 gives f=0.225 and a 360x270 thumbnail;
        // bitmaps already that small are returned as they are.
        val f = 360f / maxOf(b.width, b.height)
        return if (f < 1f) Bitmap.createScaledBitmap(b,
            (b.width * f).toInt().coerceAtLeast(1),
            (b.height * f).toInt().coerceAtLeast(1), true)
        else b
    }

    private fun nameOf(ctx: Context, uri: Uri): String {
        try {
            // A missing row or a null name falls through to the URI's path.
            ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { c -> if (c.moveToFirst()) c.getString(0)?.let { return it } }
        } catch (e: Exception) {
            // fall back to the URI's last path segment
        }
        return uri.lastPathSegment?.substringAfterLast('/') ?: "file"
    }

    // Read whatever arrived: photo, PDF, or text. Runs on IO.
    suspend fun load(ctx: Context, uri: Uri): Attach = withContext(Dispatchers.IO) {
        val name = nameOf(ctx, uri)
        // An unknown type becomes empty, so only the extension can route the file.
        val mime = ctx.contentResolver.getType(uri) ?: ""
        val ext = name.substringAfterLast('.', "").lowercase()
        when {
            // SVG is XML, not a bitmap: it goes down the text path
            mime.startsWith("image/") && mime != "image/svg+xml" -> image(ctx, uri, name)
            // The extension check catches PDFs that the provider reports with another type.
            mime == "application/pdf" || ext == "pdf" -> pdf(ctx, uri, name)
            mime.startsWith("text/") || mime == "application/json" || mime == "application/xml" ||
                ext in textExt -> text(ctx, uri, name)
            else -> throw IOException("epic AI can't read \u201c$name\u201d yet. Images, PDFs and text files work.")
        }
    }

    private fun image(ctx: Context, uri: Uri, name: String): Attach {
        // Downscale huge photos while decoding.
        val bmp = ImageDecoder.decodeBitmap(ImageDecoder.createSource(ctx.contentResolver, uri)) { d, i, _ ->
            d.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            val longEdge = maxOf(i.size.width, i.size.height)
            if (longEdge > IMAGE_SIDE) {
                // A 4000x3000 photo gives f=0.4 and decodes at 1600x1200, while smaller images
                // keep their size.
                val f = IMAGE_SIDE.toFloat() / longEdge
                d.setTargetSize(
                    (i.size.width * f).toInt().coerceAtLeast(1),
                    (i.size.height * f).toInt().coerceAtLeast(1),
                )
            }
        }
        // JPEG has no alpha, so transparent parts are laid on white, as PDF pages are; else they
        // come out black.
        val flat = if (!bmp.hasAlpha()) bmp else Bitmap.createBitmap(bmp.width, bmp.height, Bitmap.Config.ARGB_8888)
            .also { it.eraseColor(Color.WHITE); Canvas(it).drawBitmap(bmp, 0f, 0f, null) }
        // The thumbnail comes from the unflattened bitmap, so it keeps any transparency.
        return Attach(name, jpegs = listOf(jpeg(flat)), thumb = thumbOf(bmp))
    }

    private fun pdf(ctx: Context, uri: Uri, name: String): Attach {
        ctx.contentResolver.openFileDescriptor(uri, "r").use { pfd ->
            if (pfd == null) throw IOException("couldn't open \u201c$name\u201d")
            // PdfRenderer throws SecurityException for password-protected files, and this turns it
            // into a readable message.
            try {
                PdfRenderer(pfd).use { r ->
                    val total = r.pageCount
                    if (total == 0) throw IOException("\u201c$name\u201d has no pages")
                    // A 42-page file gives read=6.
                    val read = minOf(total, PDF_PAGES)
                    val pages = ArrayList<ByteArray>()
                    var thumb: Bitmap? = null
                    for (i in 0 until read) {
                        r.openPage(i).use { p ->
                            val w = 1400
                            // Keeps the page's aspect ratio at 1400 px wide, so a 612x792 page
                            // becomes 1400x1811.
                            val h = (p.height * (w.toFloat() / p.width)).toInt().coerceAtLeast(1)
                            val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                            bmp.eraseColor(Color.WHITE) // white page background
                            p.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                            pages.add(jpeg(bmp, quality = 78))
                            if (thumb == null) thumb = thumbOf(bmp)
                        }
                    }
                    // A 42-page file gives "first 6 of 42 pages", and 1 page gives "1 page".
                    val note = if (total > read) "first $read of $total pages"
                               else "$total page${if (total == 1) "" else "s"}"
                    return Attach(name, jpegs = pages, thumb = thumb, note = note, isPdf = true)
                }
            } catch (e: SecurityException) {
                throw IOException("\u201c$name\u201d is password protected")
            }
        }
    }

    private fun text(ctx: Context, uri: Uri, name: String): Attach {
        val input = ctx.contentResolver.openInputStream(uri) ?: throw IOException("couldn't open \u201c$name\u201d")
        // At most 80,000 bytes are read, so huge files are never fully loaded.
        val raw = input.use { it.readNBytes(80_000) }
        // More than five zero bytes in the first 2000 is treated as binary.
        if (raw.take(2000).count { it.toInt() == 0 } > 5) throw IOException("\u201c$name\u201d isn't a text file")
        val full = String(raw, Charsets.UTF_8)
        val body = full.take(12_000)
        // A note appears when the text was cut to 12,000 characters or the read reached the
        // 80,000-byte cap.
        val note = if (full.length > body.length || raw.size >= 80_000) "first ${body.length} characters" else null
        return Attach(name, text = body, note = note)
    }
}
