package dev.zenbeno.epicai

import android.graphics.Bitmap
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CoreProbeTest {
    @Test fun probe() {
        val app = CoreKit.app
        fun file(name: String, bytes: ByteArray) = FileProvider.getUriForFile(app, "dev.zenbeno.epicai.files",
            File(app.cacheDir, "camera/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) })
        val png = java.io.ByteArrayOutputStream().also { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val pdf = "%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 100]>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n".toByteArray()
        for ((n, b) in listOf("notes.txt" to "hi".toByteArray(), "photo.png" to png, "paper.pdf" to pdf)) {
            val u = file(n, b)
            println("PROBE $n uri=$u type=${app.contentResolver.getType(u)}")
            try {
                val a = runBlocking { withTimeout(10_000) { Attachments.load(app, u) } }
                println("PROBE $n ok jpegs=${a.jpegs.size} text=${a.text} note=${a.note}")
            } catch (e: Throwable) { println("PROBE $n failed: $e"); e.printStackTrace(System.out) }
        }
    }
}
