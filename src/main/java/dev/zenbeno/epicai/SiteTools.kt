/*
 * Connects the app to three backends: Firestore's REST API for profiles, posts and follows, a
 * hosting API that creates bots and uploads their files, and a document sync endpoint; it also
 * renders markdown to HTML. Each network path first gets a bearer token from Auth.token(). Without
 * a token, calls give up quietly, returning null, an empty result, or a result object that carries
 * an error string. selfContext caches its sentence per signed-in email in two fields, and
 * forgetSelf clears them. createDocument renders markdown through mdToHtml and, when the upload
 * cannot happen or fails, falls back to saveDocument, which writes a .md file to Downloads.
 */
package dev.zenbeno.epicai

import java.net.URLEncoder
import java.time.Instant
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Calls to the site's backends: Firestore profile and follow data, bot hosting and oneWord documents.
 */
object SiteTools {

    const val CHIP_LINK = "\u0001"

    /**
     * Base URL for document paths such as users/<email>; structured queries append ":runQuery"
     * directly to it.
     */
    private val docs =
        "https://firestore.googleapis.com/v1/projects/YOUR_PROJECT_ID/databases/(default)/documents"

    /**
     * Form encoding turns "@" into %40 and spaces into "+", so a whole email fits in one path
     * segment.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /**
     * A null return means "no token", and every caller takes it as a signal to skip the request.
     */
    private suspend fun auth(): Map<String, String>? {
        val t = Auth.token() ?: return null
        return mapOf("Authorization" to "Bearer $t")
    }

    /**
     * Flattens Firestore's typed field wrappers into plain JSON values through
     * Firestore.fromValue, storing JSONObject.NULL where the conversion gives null so the key is
     * not dropped. It returns null for no token or a non-OK reply, and an empty object when the
     * document has no "fields". Callers can therefore tell an unreadable document from an empty
     * one.
     */
    private suspend fun getDoc(path: String): JSONObject? = withContext(Dispatchers.IO) {
        val a = auth() ?: return@withContext null
        val resp = Http.request("GET", "$docs/$path", null, a)
        if (!resp.ok) return@withContext null
        val fields = JSONObject(resp.text).optJSONObject("fields") ?: return@withContext JSONObject()
        JSONObject().apply {
            for (k in fields.keys()) put(k, Firestore.fromValue(fields.getJSONObject(k)) ?: JSONObject.NULL)
        }
    }

    /** The photo URL stored in the user's `users` doc, or null when there is none. */
    suspend fun profilePhoto(email: String): String? =
        getDoc("users/${enc(email)}")?.optString("photoURL")?.takeIf { it.isNotEmpty() && it != "null" }

    /**
     * Email the cached sentence belongs to; a different signed-in email makes selfContext rebuild.
     */
    private var selfFor: String? = null
    private var selfText: String = ""

    /**
     * Who is signed in to the app right now, as a sentence the model can take into account. Cached per
     * account, so the lookup runs once. Every part is best-effort and degrades to just a name when a
     * read fails.
     */
    suspend fun selfContext(): String {
        // With nobody signed in the result is empty and the cache is left as it was.
        val me = Auth.account.value ?: return ""
        if (selfFor == me.email) return selfText

        // The email is recorded before building, and the fallback sentence is cached too. A failed
        // lookup is therefore not retried until forgetSelf runs or the account changes.
        selfFor = me.email
        selfText = try {
            buildSelfText(me)
        } catch (_: Exception) {
            "You're talking to ${me.name}, who is signed in right now."
        }
        return selfText
    }

    private suspend fun buildSelfText(me: Account): String {
        val user = getDoc("users/${enc(me.email)}")
        // The != "null" checks cover fields stored as JSONObject.NULL, whose optString can come
        // back as that text.
        val handle = user?.optString("handle")?.takeIf { it.isNotEmpty() && it != "null" }
        val bio = user?.optString("bio")?.takeIf { it.isNotEmpty() && it != "null" }
        val display = user?.optString("displayName")?.takeIf { it.isNotEmpty() && it != "null" } ?: me.name

        val recentTitles = withContext(Dispatchers.IO) {
            val a = auth() ?: return@withContext emptyList()
            // The query filters posts by authorEmail and caps them at 40, with no ordering. The
            // newest posts are picked locally from those 40.
            val q = JSONObject().put(
                "structuredQuery",
                JSONObject()
                    .put("from", JSONArray().put(JSONObject().put("collectionId", "posts")))
                    .put(
                        "where",
                        JSONObject().put(
                            "fieldFilter", JSONObject()
                                .put("field", JSONObject().put("fieldPath", "authorEmail"))
                                .put("op", "EQUAL")
                                .put("value", JSONObject().put("stringValue", me.email)),
                        ),
                    )
                    .put("limit", 40),
            )
            val resp = Http.request(
                "POST", "$docs:runQuery", q.toString(),
                headers = a + ("Content-Type" to "application/json"),
            )
            if (!resp.ok) return@withContext emptyList()
            val arr = JSONArray(resp.text)
            val out = ArrayList<Pair<String, String>>()
            for (i in 0 until arr.length()) {
                // Entries in the runQuery reply that carry no document are skipped.
                val f = arr.getJSONObject(i).optJSONObject("document")?.optJSONObject("fields") ?: continue
                val t = f.optJSONObject("title")?.optString("stringValue").orEmpty()
                val stamp = f.optJSONObject("createdAt")?.optString("timestampValue").orEmpty()
                out += t to stamp
            }
            // Newest first; keep the top 5, then drop empty titles.
            out.sortedByDescending { it.second }.take(5).map { it.first }.filter { it.isNotEmpty() }
        }

        // Null parts are dropped before joining. For example, display "D", handle "h", no bio and
        // titles A, B give: You're talking to D (@h on sitehost.example), who is signed in right
        // now. Their most recent post title(s), newest first: "A", "B".
        val parts = listOf(
            "You're talking to $display${handle?.let { " (@$it on sitehost.example)" } ?: ""}, who is signed in right now.",
            bio?.let { "Their profile bio: \"$it\"" },
            if (recentTitles.isNotEmpty())
                "Their most recent post title(s), newest first: ${recentTitles.joinToString(", ") { "\"$it\"" }}."
            else null,
        )
        return parts.filterNotNull().joinToString(" ")
    }

    /** Drops the cached self context. */
    fun forgetSelf() { selfFor = null; selfText = "" }

    suspend fun setFollow(handleRaw: String, follow: Boolean): Unit = withContext(Dispatchers.IO) {
        val me = Auth.account.value ?: return@withContext
        val h = handleRaw.trim().removePrefix("@").lowercase()
        if (h.isEmpty()) return@withContext
        try {
            val a = auth() ?: return@withContext
            val handleDoc = getDoc("handles/${enc(h)}") ?: return@withContext
            val them = handleDoc.optString("email").ifEmpty { null } ?: return@withContext
            if (them == me.email) return@withContext
            val docId = enc("${me.email}__$them")
            if (follow) {
                val body = JSONObject().put(
                    "fields", JSONObject()
                        .put("followerEmail", Firestore.toValue(me.email))
                        .put("followeeEmail", Firestore.toValue(them))
                        .put("createdAt", JSONObject().put("timestampValue", Instant.now().toString())),
                )
                // PATCH on a full document path creates or overwrites the follow record, so
                // following twice leaves one record.
                Http.request("PATCH", "$docs/follows/$docId", body.toString(), headers = a + ("Content-Type" to "application/json"))
            } else {
                Http.request("DELETE", "$docs/follows/$docId", null, a)
            }
        } catch (_: Exception) {
        }
    }

    // ── Hosting: create a bot from a generated file set ──

    class BotResult(val ok: Boolean, val name: String, val error: String?)

    /**
     * Create a bot for the signed-in user and write the generated files to it, running an install when
     * a package.json or requirements.txt is among them. Returns the bot name + success; on failure
     * carries a short reason for the chip.
     */
    suspend fun createBot(spec: JSONObject): BotResult = withContext(Dispatchers.IO) {
        val api = "https://fs.sitehost.example/dbhosting/api"

        // One authenticated request to the hosting API; a failed reply throws its error text.
        fun call(token: String, method: String, path: String, body: String, type: String?): JSONObject {
            // Each call carries its own headers and a 60-second timeout. A successful reply whose
            // body is not JSON yields an empty object.
            val headers = HashMap<String, String>()
            headers["Authorization"] = "Bearer $token"
            if (type != null) headers["Content-Type"] = type
            val resp = Http.request(method, api + path, body, headers, 60_000)
            if (!resp.ok) {
                val msg = try { JSONObject(resp.text).optString("error") } catch (_: Exception) { "" }
                throw IllegalStateException(msg.ifEmpty { "HTTP ${resp.code}" })
            }
            return try { JSONObject(resp.text) } catch (_: Exception) { JSONObject() }
        }

        /**
         * The name defaults to "bot" and is cut to 40 characters. The same name is reported on
         * success and on failure.
         */
        val name = spec.optString("name", "bot").take(40)
        try {
            val token = Auth.token() ?: throw IllegalStateException("sign in to create it")
            // The bot is created with one slot. Its reply must contain "id", otherwise getString
            // throws and the result is a failure.
            val created = call(token, "POST", "/bots", JSONObject().put("name", name).put("slots", 1).toString(), "application/json")
            val id = enc(created.getString("id"))
            val files = spec.getJSONArray("files")
            var needsInstall = false
            // Files are uploaded in order. A failed upload stops the loop and reports that error,
            // and the bot created above remains.
            for (i in 0 until files.length()) {
                val file = files.getJSONObject(i)
                val path = file.getString("path")
                call(token, "PUT", "/bots/$id/file?path=${enc(path)}", file.getString("content"), "text/plain")
                if (path == "package.json" || path == "requirements.txt") needsInstall = true
            }
            if (needsInstall) {
                // An install error is swallowed, so the result still reports success.
                try { call(token, "POST", "/bots/$id/install", "", null) } catch (_: Exception) { }
            }
            BotResult(true, name, null)
        } catch (e: Exception) {
            BotResult(false, name, e.message ?: "failed")
        }
    }

    // ── Documents: save AI-generated text as a real, openable file ──

    class DocResult(val title: String, val url: String?, val file: String?, val error: String?)

    /**
     * Removes the listed characters, trims, keeps 80 characters, and falls back to "epic AI" when
     * nothing is left. For example, "Q3: plan/draft" becomes "Q3 plandraft".
     */
    private fun safeName(title: String) =
        title.replace(Regex("[\\\\/:*?\"<>|#`_]"), "").trim().take(80).ifEmpty { "epic AI" }

    /**
     * "&" is replaced first so the entities added next are not escaped again.
     */
    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    /**
     * Escapes first, then applies code, bold, italic and link rules in that order. The tags it
     * inserts are therefore never escaped.
     */
    private fun renderInline(s: String): String {
        var h = esc(s)
        h = h.replace(Regex("`([^`]+)`")) { "<code>${it.groupValues[1]}</code>" }
        h = h.replace(Regex("\\*\\*(.+?)\\*\\*")) { "<strong>${it.groupValues[1]}</strong>" }
        // A single-asterisk pair counts only when no word character or asterisk touches it from
        // outside and no space sits just inside. "a *b* c" becomes em; "2*3*4" stays as it is.
        h = h.replace(Regex("(?<![*\\w])\\*(?!\\s)(.+?)(?<!\\s)\\*(?![*\\w])")) { "<em>${it.groupValues[1]}</em>" }
        // Only http(s) targets become links, and quotes in the URL are escaped because esc leaves
        // them alone.
        h = h.replace(Regex("\\[([^\\]]+)\\]\\((https?://[^)\\s]+)\\)")) { "<a href=\"${it.groupValues[2].replace("\"", "&quot;")}\" target=\"_blank\" rel=\"noopener\">${it.groupValues[1]}</a>" }
        return h
    }

    /**
     * "| a | b |" gives ["a", "b"]; trim('|') strips every leading and trailing pipe.
     */
    private fun cells(s: String) = s.trim().trim('|').split("|").map { it.trim() }

    /** Render the AI's markdown output (headings, paragraphs, lists, blockquotes, tables, code) to
     *  the HTML body of a oneWord document. */
    fun mdToHtml(md: String): String {
        // Works line by line. `list` holds the currently open list tag, and closeList ends it
        // before any non-list block.
        val out = StringBuilder()
        val lines = md.replace("\r", "").split("\n")
        var i = 0
        var list: String? = null
        fun closeList() { list?.let { out.append("</$it>") }; list = null }
        while (i < lines.size) {
            val line = lines[i].trim()
            when {
                // Fences are checked first, so nothing inside a code block is parsed as markdown.
                line.startsWith("```") -> {
                    closeList(); i++
                    val code = StringBuilder()
                    // Lines are kept untrimmed until the closing fence. An unclosed fence takes
                    // the rest of the input, and the shared i++ below skips the closing fence
                    // line.
                    while (i < lines.size && !lines[i].trim().startsWith("```")) { code.append(lines[i]).append('\n'); i++ }
                    out.append("<pre>").append(esc(code.toString().trimEnd())).append("</pre>")
                }
                line.isEmpty() -> closeList()
                line.matches(Regex("^#{1,6}\\s+.+")) -> {
                    closeList()
                    val hashes = line.takeWhile { it == '#' }.length
                    // Levels above 4 are capped, so "###### x" renders as h4.
                    val lvl = minOf(hashes, 4)
                    out.append("<h$lvl>").append(renderInline(line.drop(hashes).trim())).append("</h$lvl>")
                }
                line.matches(Regex("^(-{3,}|\\*{3,})$")) -> { closeList(); out.append("<hr>") }
                // Each ">" line becomes its own blockquote, and only one ">" is removed.
                line.startsWith(">") -> { closeList(); out.append("<blockquote><p>").append(renderInline(line.removePrefix(">").trim())).append("</p></blockquote>") }
                line.matches(Regex("^[-*+]\\s+.+")) || line.matches(Regex("^\\d+[.)]\\s+.+")) -> {
                    val tag = if (line[0].isDigit()) "ol" else "ul"
                    // Switching between bullet and numbered items closes the old list. For
                    // example, "1. a" followed by "- b" gives </ol><ul>.
                    if (list != tag) { closeList(); out.append("<$tag>"); list = tag }
                    out.append("<li>").append(renderInline(line.replace(Regex("^([-*+]|\\d+[.)])\\s+"), ""))).append("</li>")
                }
                // A table needs a separator line such as |---|:--:| right after the header row.
                line.startsWith("|") && i + 1 < lines.size && lines[i + 1].trim().matches(Regex("^\\|?[\\s:|-]+\\|[\\s:|-]*$")) -> {
                    closeList()
                    out.append("<table><thead><tr>").append(cells(line).joinToString("") { "<th>${renderInline(it)}</th>" }).append("</tr></thead><tbody>")
                    // Skips the header and separator lines. The continue below avoids the shared
                    // i++, because i already points past the last row.
                    i += 2
                    while (i < lines.size && lines[i].trim().startsWith("|")) {
                        out.append("<tr>").append(cells(lines[i]).joinToString("") { "<td>${renderInline(it)}</td>" }).append("</tr>"); i++
                    }
                    out.append("</tbody></table>")
                    continue
                }
                else -> { closeList(); out.append("<p>").append(renderInline(line)).append("</p>") }
            }
            i++
        }
        closeList()
        // Empty or blank input yields one empty paragraph.
        return out.toString().ifEmpty { "<p><br></p>" }
    }

    /** Store the page as a oneWord document (type word) in the signed-in account via one-sync and
     *  return a link that opens it. Without a token, or when the upload fails, it falls back to a
     *  file in Downloads. */
    suspend fun createDocument(ctx: android.content.Context, title: String, markdown: String): DocResult {
        val name = safeName(title)
        // Without a token the markdown is saved locally, and the error tells the user to sign in.
        val token = Auth.token() ?: return DocResult(name, null, saveDocument(ctx, title, markdown), "sign in to save it to oneWord")
        return try {
            // Eight random [a-z0-9] characters.
            val id = (1..8).map { "abcdefghijklmnopqrstuvwxyz0123456789"[Random.nextInt(36)] }.joinToString("")
            val now = System.currentTimeMillis()
            val words = Regex("\\S+").findAll(markdown).count()
            val doc = JSONObject()
                .put("id", id).put("title", name)
                .put("html", mdToHtml(markdown))
                .put("updated", now)
                .put("meta", JSONObject().put("author", "epic AI").put("subject", "").put("tags", "").put("created", now))
                .put("layout", JSONObject("""{"size":"letter","orient":"portrait","margin":"normal","m":[96,96,96,96],"cols":1,"colRule":false,"hyph":false}"""))
                .put("design", JSONObject("""{"set":"office","colors":"office","spacing":"default","pageColor":"","watermark":"","border":""}"""))
                .put("hf", JSONObject("""{"header":"","footer":"","first":false}"""))
                .put("comments", JSONObject()).put("sources", org.json.JSONArray()).put("versions", org.json.JSONArray())
                .put("readonly", false).put("final", false).put("track", false)
            // The whole document JSON goes in the body; its name and timestamp also travel in the
            // headers.
            val resp = withContext(Dispatchers.IO) {
                Http.request(
                    "PUT", "https://fs.sitehost.example/one-sync/word/$id", doc.toString(),
                    headers = mapOf(
                        "Authorization" to "Bearer $token",
                        "Content-Type" to "application/octet-stream",
                        // Spaces as %20 instead of URLEncoder's "+".
                        "X-One-Name" to java.net.URLEncoder.encode(name, "UTF-8").replace("+", "%20"),
                        "X-One-Updated" to now.toString(),
                    ), timeout = 60_000,
                )
            }
            // On success only the url is set. On any fallback, file holds the local filename, or
            // null when that save also fails, and error holds the reason.
            if (resp.ok) DocResult(name, "https://sitehost.example/one#open=word:$id", null, null)
            else {
                // The reason is the reply's "error" text when present, otherwise the HTTP code.
                val msg = try { org.json.JSONObject(resp.text).optString("error") } catch (_: Exception) { "" }
                DocResult(name, null, saveDocument(ctx, title, markdown), msg.ifEmpty { "HTTP ${resp.code}" })
            }
        } catch (e: Exception) {
            DocResult(name, null, saveDocument(ctx, title, markdown), e.message ?: "failed")
        }
    }

    /**
     * Write [markdown] to `<title>.md` in the device's Downloads folder via MediaStore; returns the
     * saved filename, or null on failure.
     */
    suspend fun saveDocument(ctx: android.content.Context, title: String, markdown: String): String? =
        withContext(Dispatchers.IO) {
            // MediaStore.Downloads and RELATIVE_PATH exist from Android 10 (API 29).
            val name = safeName(title)
            try {
                val values = android.content.ContentValues().apply {
                    put(android.provider.MediaStore.Downloads.DISPLAY_NAME, "$name.md")
                    put(android.provider.MediaStore.Downloads.MIME_TYPE, "text/markdown")
                    put(android.provider.MediaStore.Downloads.RELATIVE_PATH, android.os.Environment.DIRECTORY_DOWNLOADS)
                }
                // The content resolver may refuse the insert, in which case nothing is written and
                // null is returned.
                val uri = ctx.contentResolver.insert(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                    ?: return@withContext null
                ctx.contentResolver.openOutputStream(uri)?.use { it.write(markdown.toByteArray(Charsets.UTF_8)) }
                "$name.md"
            } catch (e: Exception) { null }
        }

}
