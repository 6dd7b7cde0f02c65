package dev.zenbeno.epicai

import android.graphics.Bitmap
import android.util.Base64
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sharing a chat: the conversation and the pictures in it are gathered up and
 * POSTed to the share API, which hands back a share id. The shareable page is
 * [BASE] followed by that id.
 */
object Shares {

    // The public, shareable page a recipient opens in a browser.
    const val BASE = "https://share-page.example/share?c="

    class Result(val ok: Boolean, val id: String?, val message: String)

    /** request headers, with a bearer token when signed in */
    private suspend fun headers(): Map<String, String> {
        val token = Auth.token()
        return buildMap {
            put("Content-Type", "application/json")
            if (token != null) put("Authorization", "Bearer $token")
        }
    }

    /** A picture as mime type and base64, kept small so the request stays a sane
     *  size: the raw bytes when they are small, a 1024px JPEG otherwise.
     *  Returns null when the picture can't be read. */
    private fun pictureBase64(id: String): Pair<String, String>? {
        val bytes = Pics.bytes(id) ?: return null
        if (bytes.size < 220_000) {
            // A PNG file starts with 0x89 followed by "PNG", so an ASCII 'P' as the second byte
            // marks PNG. Anything else is labelled JPEG.
            val mime = if (bytes.size > 3 && bytes[1].toInt() == 'P'.code) "image/png" else "image/jpeg"
            return mime to Base64.encodeToString(bytes, Base64.NO_WRAP)
        }
        val bmp: Bitmap = Pics.bitmap(id, 1024) ?: return null
        val out = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, 80, out)
        return "image/jpeg" to Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    /**
     * Upload the messages [from] until [to] of a chat to the share API.
     * [existing], when given, is sent as the id of an earlier share.
     */
    suspend fun save(chat: Chat, from: Int, to: Int, existing: String?): Result =
        withContext(Dispatchers.IO) {
            try {
                val range = chat.messages.subList(from.coerceAtLeast(0), to.coerceAtMost(chat.messages.size))
                var pics = 0
                val msgs = JSONArray()
                for (m in range) {
                    // Messages flagged as errors are never shared.
                    if (m.error) continue
                    val item = JSONObject()
                        .put("role", if (m.role == "user") "user" else "assistant")
                        .put("text", m.text.trim())
                    val images = JSONArray()
                    for (p in m.pics) {
                        // Once 6 pictures are in, each later message breaks here at once, so its
                        // text is still shared but its pictures are not.
                        if (pics >= 6) break   // at most 6 pictures per share
                        // A picture that can't be read is skipped and does not count toward the
                        // limit of 6.
                        val (mime, b64) = pictureBase64(p.id) ?: continue
                        images.put(
                            JSONObject().put("mime", mime).put("data", b64)
                                .put("w", p.w).put("h", p.h).put("prompt", p.prompt)
                        )
                        pics += 1
                    }
                    if (images.length() > 0) item.put("images", images)
                    // A message with blank text whose pictures were all skipped or cut off is left
                    // out entirely.
                    if (m.text.isNotBlank() || images.length() > 0) msgs.put(item)
                }
                if (msgs.length() == 0) return@withContext Result(false, null, "There is nothing to share yet.")

                // Sharing the whole chat keeps its own title. A partial range takes the first 80
                // characters of its first user message, or the chat title when there is none.
                val title = if (from == 0 && to >= chat.messages.size) chat.title
                    else (0 until msgs.length()).map { msgs.getJSONObject(it) }
                        .firstOrNull { it.optString("role") == "user" }?.optString("text")?.take(80)
                        .orEmpty().ifBlank { chat.title }

                val body = JSONObject().put("title", title).put("messages", msgs)
                    .put("app", "android")
                if (existing != null) body.put("id", existing)

                val r = Http.request("POST", "https://share-api.example/api/share", body.toString(), headers(), 60000)
                // A body that isn't JSON becomes an empty object, so the error message falls back
                // to the status code.
                val data = try { JSONObject(r.text) } catch (e: Exception) { JSONObject() }
                if (!r.ok) return@withContext Result(
                    false, null,
                    data.optString("error").ifEmpty { "That didn't work (${r.code})." }
                )
                // optString gives "" when the response has no id, so ok can be true with an empty
                // id.
                return@withContext Result(true, data.optString("id"), "")
            } catch (e: Exception) {
                // Any exception lands here, including ones raised while building the request, and
                // is reported as a connection problem.
                return@withContext Result(false, null, "Couldn't reach the server. Check your connection.")
            }
        }

    /** delete a share */
    suspend fun delete(id: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val r = Http.request("DELETE", "https://share-api.example/api/share/$id", null, headers(), 20000)
            r.ok || r.code == 404   // already gone counts as deleted
        } catch (e: Exception) {
            false
        }
    }
}
