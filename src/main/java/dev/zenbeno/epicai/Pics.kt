package dev.zenbeno.epicai

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.io.File

/** Generated pictures, one file each under filesDir/pics. */
object Pics {
    private fun file(id: String) = File(File(App.instance.filesDir, "pics").apply { mkdirs() }, id.replace(Regex("[^A-Za-z0-9_.-]"), "_"))

    /** Decode and keep a picture; false when the data isn't a picture. */
    fun save(id: String, base64: String): Boolean = try {
        val bytes = Base64.decode(base64.substringAfter("base64,"), Base64.DEFAULT)
        val probe = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, probe)
        if (bytes.isEmpty() || probe.outWidth <= 0) false else { file(id).writeBytes(bytes); true }
    } catch (_: Exception) { false }

    fun bytes(id: String): ByteArray? = try { file(id).takeIf { it.exists() }?.readBytes() } catch (_: Exception) { null }

    /** The picture scaled down (by powers of two) until its long side is at most about [maxSide]. */
    fun bitmap(id: String, maxSide: Int): Bitmap? {
        val bytes = bytes(id) ?: return null
        val probe = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, probe)
        var sample = 1
        while (maxOf(probe.outWidth, probe.outHeight) / (sample * 2) >= maxSide) sample *= 2
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
    }
}
