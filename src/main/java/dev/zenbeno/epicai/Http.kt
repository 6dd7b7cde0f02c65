package dev.zenbeno.epicai

import java.net.HttpURLConnection
import java.net.URL

/** Plain blocking HTTP. A non-2xx answer is a [Resp] with ok = false, not an exception. */
object Http {
    class Resp(val ok: Boolean, val code: Int, val text: String)

    /**
     * The server setting: with the system property epicai.server set (e.g. http://127.0.0.1:8787),
     * https://HOST/PATH?QUERY becomes $server/HOST/PATH?QUERY, so one stand-in answers for every
     * host; unset, the url is returned unchanged.
     */
    fun route(url: String): String {
        val server = System.getProperty("epicai.server")?.trim()?.trimEnd('/')
        if (server.isNullOrEmpty() || !url.startsWith("https://")) return url
        return server + "/" + url.removePrefix("https://")
    }

    fun request(
        method: String,
        url: String,
        body: String? = null,
        headers: Map<String, String> = emptyMap(),
        timeout: Int = 20_000,
    ): Resp {
        val conn = URL(route(url)).openConnection() as HttpURLConnection
        try {
            // HttpURLConnection refuses PATCH: it goes as POST with the override header.
            if (method == "PATCH") {
                conn.requestMethod = "POST"
                conn.setRequestProperty("X-HTTP-Method-Override", "PATCH")
            } else conn.requestMethod = method
            conn.connectTimeout = timeout
            conn.readTimeout = timeout
            headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }
            if (body != null) {
                conn.doOutput = true
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            return Resp(code in 200..299, code, text)
        } finally {
            conn.disconnect()
        }
    }
}
