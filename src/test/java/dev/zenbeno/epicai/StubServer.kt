/*
 * Gives the test JVM one running stub server and small helpers for its /stub endpoints. Tests
 * reset it, queue replies or event streams for coming turns, and read back logged requests and
 * stored documents through get and post. Every call resolves the base URL from epicai.server and
 * starts the server on demand when the property is unset.
 */
package dev.zenbeno.epicai

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

// Starts stubs/server.py (the stand-in for the app's outside servers) once per JVM and points the
// app at it through the System property epicai.server. Robolectric sandboxes reload this object,
// so a server already named by the property is reused.
object StubServer {
    fun start(): String {
        // Locking on the system properties makes the check-then-launch one step, so two callers
        // cannot both start a server.
        synchronized(System.getProperties()) {
            // A base that is set and still answers is reused. A stale one falls through, and a new
            // server replaces it.
            System.getProperty("epicai.server")?.let { if (answers(it)) return it }
            val dir = File(System.getProperty("basedir") ?: System.getProperty("user.dir"))
            // Port 0 lets the script choose a free port. It reports that port on its first line of
            // output, after the word PORT.
            val proc = ProcessBuilder("python3", "stubs/server.py", "0").directory(dir)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start()
            // The shutdown hook ends the child process when the JVM exits.
            Runtime.getRuntime().addShutdownHook(Thread { proc.destroy() })
            val first = proc.inputStream.bufferedReader().readLine()
                ?: error("stubs/server.py did not start")
            val base = "http://127.0.0.1:" + first.removePrefix("PORT").trim()
            val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
            // Polls every 50 ms for up to 10 s, since the port may be printed before the server
            // answers.
            while (!answers(base)) {
                check(System.nanoTime() < deadline) { "stubs/server.py does not answer at $base" }
                Thread.sleep(50)
            }
            System.setProperty("epicai.server", base)
            return base
        }
    }

    fun reset() { post("/stub/reset", "") }

    fun queueReplies(vararg texts: String) {
        // Plain texts and event arrays go to the same endpoint, one entry per coming turn.
        post("/stub/replies", org.json.JSONArray(texts.toList()).toString())
    }

    fun queueEvents(vararg events: org.json.JSONArray) {
        post("/stub/replies", org.json.JSONArray(events.toList()).toString())
    }

    fun get(path: String): String = call("GET", path, null)

    fun post(path: String, body: String): String = call("POST", path, body)

    private fun answers(base: String): Boolean = try {
        val c = URL("$base/stub/ping").openConnection() as HttpURLConnection
        c.connectTimeout = 1000; c.readTimeout = 2000
        c.responseCode == 200
    } catch (e: Exception) { false }

    private fun call(method: String, path: String, body: String?): String {
        // If no base is set yet, the server is started first.
        val c = URL((System.getProperty("epicai.server") ?: start()) + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        // Error responses still return their body, and a response with no body returns an empty
        // string.
        val stream = if (c.responseCode < 400) c.inputStream else c.errorStream
        return stream?.bufferedReader()?.use { it.readText() } ?: ""
    }
}
