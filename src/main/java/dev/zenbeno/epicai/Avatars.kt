package dev.zenbeno.epicai

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Disk + memory-cached avatar loader. */
object Avatars {
    /**
     * Holds at most 24 bitmaps; keys are sized absolute URLs, matching cached().
     */
    private val mem = android.util.LruCache<String, androidx.compose.ui.graphics.ImageBitmap>(24)

    private fun absolute(url: String) = when {
        url.startsWith("//") -> "https:$url"
        url.startsWith("/") -> "https://app-host.example$url"
        else -> url
    }

    /** Request a 192px square avatar via the =sNNN-c size suffix. */
    private fun sized(url: String) = url.replace(Regex("=s\\d+(-c)?$"), "=s192-c")

    private fun fileFor(url: String): File {
        // Cache file name is the first 24 hex chars (96 bits) of the SHA-1 of the sized URL.
        val key = MessageDigest.getInstance("SHA-1").digest(url.toByteArray())
            .joinToString("") { "%02x".format(it) }.take(24)
        val dir = File(App.instance.cacheDir, "avatars").apply { mkdirs() }
        return dir.resolve("$key.img")
    }

    private fun decode(f: File): androidx.compose.ui.graphics.ImageBitmap? = try {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(f.path, opts)
        // Targets about 256px on the long side; inSampleSize must be a power of two, so 600px
        // gives 2 and 1000px gives 3, rounded down to 2.
        val sample = max(opts.outWidth, opts.outHeight) / 256
        BitmapFactory.decodeFile(f.path, BitmapFactory.Options().apply { inSampleSize = Integer.highestOneBit(sample.coerceAtLeast(1)) })?.asImageBitmap()
    } catch (_: Exception) { null }

    /** Instant, no I/O — null when not in memory yet. */
    fun cached(url: String?): androidx.compose.ui.graphics.ImageBitmap? = url?.let { mem[sized(absolute(it))] }

    suspend fun load(raw: String?): androidx.compose.ui.graphics.ImageBitmap? {
        if (raw.isNullOrBlank()) return null
        val url = sized(absolute(raw))
        mem[url]?.let { return it }
        return withContext(Dispatchers.IO) {
            val f = fileFor(url)
            // Empty files count as missing; an undecodable file falls through to a refetch.
            if (f.exists() && f.length() > 0) decode(f)?.let { mem.put(url, it); return@withContext it }
            try {
                val conn = URL(Http.route(url)).openConnection() as HttpURLConnection
                try {
                    conn.connectTimeout = 10_000; conn.readTimeout = 15_000
                    // Non-2xx responses return null before the file is opened, so an existing file
                    // is kept.
                    if (conn.responseCode !in 200..299) return@withContext null
                    f.outputStream().use { conn.inputStream.use { inp -> inp.copyTo(it) } }
                } finally { conn.disconnect() }
                // A body that fails to decode is deleted so the next load refetches instead of
                // hitting a bad cache file.
                decode(f)?.also { mem.put(url, it) } ?: run { f.delete(); null }
            } catch (_: Exception) { null }
        }
    }

    /** Re-fetch the account's photo from the server and store it on the account and the saved profile
     *  when it changed. */
    suspend fun refreshProfilePhoto() {
        val acc = Auth.account.value ?: return
        val fresh = try { SiteTools.profilePhoto(acc.email) } catch (_: Exception) { null }
        if (!fresh.isNullOrBlank() && fresh != acc.photo) {
            // The account is read again after the network call, and only a matching email gets the
            // new photo, on the account and the saved profile.
            val current = Auth.account.value ?: return
            if (current.email != acc.email) return
            Auth.account.value = current.copy(photo = fresh)
            Store.profile = Store.profile?.put("photo", fresh)
        }
    }
}
