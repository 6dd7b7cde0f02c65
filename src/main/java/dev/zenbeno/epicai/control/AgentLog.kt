package dev.zenbeno.epicai.control

import android.content.Context
import org.json.JSONObject
import java.io.File

/**
 * A small on-device log. Every step the agent takes, and every task outcome, is appended to a
 * local JSONL file. It is read back by hintsFor() to steer later tasks and by summary() for a
 * plain readout of how tasks went.
 */
object AgentLog {

    private const val MAX_BYTES = 300_000

    private fun file(ctx: Context): File = File(ctx.filesDir, "agent-log.jsonl")

    @Synchronized
    private fun append(ctx: Context, o: JSONObject) {
        // Logging is best effort: any I/O or JSON failure is swallowed so a full disk or broken
        // file never stops a task.
        try {
            val f = file(ctx)
            f.appendText(o.toString() + "\n")
            if (f.length() > MAX_BYTES) {
                // Keep only the newer half — it's a window, not an archive.
                val lines = f.readLines()
                // Dropping the older half of the lines keeps the file well under MAX_BYTES, so the
                // trim doesn't run again on every append. A partly written last line stays in
                // place and is skipped later as unparseable JSON.
                f.writeText(lines.drop(lines.size / 2).joinToString("\n") + "\n")
            }
        } catch (_: Exception) {
        }
    }

    fun step(ctx: Context, run: Long, step: Int, pkg: String, action: String, ok: Boolean, modelMs: Long, sameScreen: Int, tokIn: Int = 0, tokOut: Int = 0) =
        append(ctx, JSONObject()
            .put("t", "s").put("run", run).put("n", step).put("app", pkg)
            .put("a", action).put("ok", ok).put("ms", modelMs).put("same", sameScreen)
            .put("tin", tokIn).put("tout", tokOut)
            .put("at", System.currentTimeMillis()))

    /** Totals accumulated across a task's steps. Kept in memory only; a killed process loses the row, not the steps. */
    class RunStats(val id: Long = System.currentTimeMillis()) {
        var steps = 0
        var bad = 0
        var tokIn = 0L
        var tokOut = 0L
    }

    fun run(ctx: Context, stats: RunStats, outcome: String, ok: Boolean, totalMs: Long) =
        append(ctx, JSONObject()
            .put("t", "r").put("run", stats.id).put("how", outcome)
            .put("ok", ok).put("steps", stats.steps).put("bad", stats.bad).put("ms", totalMs)
            .put("tin", stats.tokIn).put("tout", stats.tokOut)
            .put("at", System.currentTimeMillis()))

    /** Map a task's final answer to a category, derived entirely from the answer text. Order
     *  matters: failure phrasings are checked before the generic ok/false split, because the ok
     *  flag alone can't tell a decline from an error. */
    fun classify(answer: String?, ok: Boolean): String = when {
        answer == null -> "stopped by you"
        answer.startsWith("I stopped because the task stayed paused") -> "left paused too long"
        answer.startsWith("I've been at this for a while") -> "ran out of time"
        answer.startsWith("I made progress but ran out of steps") -> "ran out of steps"
        answer.startsWith("The screen hasn't changed") -> "stuck: screen not changing"
        answer.startsWith("I got stuck repeating") -> "stuck: repeating a step"
        answer.startsWith("I couldn't read the screen") -> "couldn't read the screen"
        answer.startsWith("I lost the connection") -> "lost connection"
        answer.startsWith("The model kept replying") -> "model replies unusable"
        answer == "Stopped." -> "you declined a risky tap"
        answer.startsWith("I won't") -> "blocked app"
        answer.startsWith("That's a password field") -> "password field"
        !ok && (answer.startsWith("Today's") || answer.startsWith("You've used")) -> "usage limit"
        ok -> "finished or asked you something"
        else -> "gave up (model said it can't)"
    }

    /** Raw JSONL for export / sharing. May be large — caller's job to hand it to a share intent
     *  or clipboard, not render it on screen wholesale. */
    @Synchronized
    fun raw(ctx: Context): String = try {
        file(ctx).let { if (it.exists()) it.readText() else "" }
    } catch (_: Exception) {
        ""
    }

    @Synchronized
    fun clear(ctx: Context) {
        try {
            file(ctx).delete()
        } catch (_: Exception) {
        }
    }

    /**
     * Per-app hints for the task about to start in `pkg`, derived from this phone's own earlier
     * steps there. Every hint is something measured, with the numbers included.
     */
    fun hintsFor(ctx: Context, pkg: String): String {
        val attempts = HashMap<String, Int>()
        val fails = HashMap<String, Int>()
        // Only the last 1500 lines are scanned, so hints follow recent behaviour and the cost
        // stays bounded.
        for (line in raw(ctx).lineSequence().toList().takeLast(1500)) {
            // Cheap substring filter before JSON parsing; it relies on JSONObject writing "app"
            // with no space after the colon. It can also match lines from other entry types, which
            // the "t" check below drops.
            if (!line.contains("\"app\":\"$pkg\"")) continue
            val o = try { JSONObject(line) } catch (_: Exception) { continue }
            if (o.optString("t") != "s") continue
            val act = o.optString("a")
            if (act == "look" || act == "wait" || act == "retry") continue // bookkeeping, not strategy
            attempts[act] = (attempts[act] ?: 0) + 1
            // A missing "ok" counts as success, so entries without the flag never show up as
            // failures.
            if (!o.optBoolean("ok", true)) fails[act] = (fails[act] ?: 0) + 1
        }
        // Weak: tried at least 3 times and failed at least half of them. Solid: tried at least 5 times, at most one in ten failed.
        val weak = attempts.filter { (a, n) -> n >= 3 && (fails[a] ?: 0) * 2 >= n }.keys.sortedByDescending { fails[it] ?: 0 }
        // The two groups can't overlap: weak needs at least half failed and solid at most a tenth,
        // so only an action with no tries could be both.
        val solid = attempts.filter { (a, n) -> n >= 5 && (fails[a] ?: 0) * 10 <= n }.keys.toList()
        // An empty string lets the caller append the result to a prompt unconditionally.
        if (weak.isEmpty() && solid.isEmpty()) return ""
        return buildString {
            append("\n\nWhat earlier tasks in this app showed:")
            if (weak.isNotEmpty()) append(" " + weak.take(3).joinToString("; ") {
                "\"$it\" didn't work in ${fails[it]} of ${attempts[it]} tries"
            } + ".").also {
                if (weak.any { a -> a == "tap" || a == "tap_xy" })
                    append(" Prefer tap_texts, or tap_xy at the middle of the pink box, over repeating what failed.")
            }
            if (solid.isNotEmpty()) append(" Reliable here: " + solid.take(3).joinToString(", ") + ".")
        }
    }

    /** Plain readout of the recorded numbers, computed on demand. */
    fun summary(ctx: Context): String {
        val runs = ArrayList<JSONObject>()
        val steps = ArrayList<JSONObject>()
        for (line in raw(ctx).lineSequence()) {
            if (line.isBlank()) continue
            val o = try { JSONObject(line) } catch (_: Exception) { continue }
            when (o.optString("t")) {
                "r" -> runs.add(o)
                "s" -> steps.add(o)
            }
        }
        if (runs.isEmpty()) return "No phone-control tasks recorded yet."

        val recent = runs.takeLast(30)
        // Steps are matched to runs by run id. A step whose run never wrote an "r" row, e.g. a
        // killed process, is left out of the step counts.
        val recentIds = recent.map { it.optLong("run") }.toSet()
        val recentSteps = steps.filter { it.optLong("run") in recentIds }

        val sb = StringBuilder()
        // Only the "finished or asked you something" category starts with "finished", so every
        // other category counts as a failure reason.
        val ok = recent.count { it.optString("how").startsWith("finished") }
        sb.append("Last ${recent.size} tasks: $ok finished")
        val failReasons = recent.groupingBy { it.optString("how") }.eachCount()
            .filterKeys { !it.startsWith("finished") }
        failReasons.entries.sortedByDescending { it.value }.forEach { (how, n) -> sb.append("\n• ${n}× $how") }

        // Integer division, so the average is rounded down. recent is never empty here because of
        // the early return above.
        val avgSteps = recent.sumOf { it.optInt("steps") } / recent.size
        sb.append("\nAverage $avgSteps steps per task")
        val times = recentSteps.map { it.optLong("ms") }.filter { it > 0 }
        if (times.isNotEmpty()) {
            val avg = times.sum() / times.size
            // Rounds milliseconds down to tenths of a second: 2345 ms / 100 = 23, then / 10.0
            // gives 2.3s.
            sb.append(", the AI took about ${avg / 100 / 10.0}s per step")
        }

        // Token use. Entries without a token count are left out, so no zero is printed
        // where nothing was measured.
        val withTokens = recent.filter { it.optLong("tin") > 0 }
        if (withTokens.isNotEmpty()) {
            // Example: runs with 1000+200 and 800+0 tokens average (1200 + 800) / 2 = 1000 per
            // task.
            val perRun = withTokens.sumOf { it.optLong("tin") + it.optLong("tout") } / withTokens.size
            sb.append("\nAbout $perRun tokens per task")
            val stepTokens = recentSteps.filter { it.optInt("tin") > 0 }
            if (stepTokens.isNotEmpty()) {
                val perStep = stepTokens.sumOf { it.optInt("tin") + it.optInt("tout") } / stepTokens.size
                sb.append(" ($perStep per step)")
            }
        }

        val badSteps = recentSteps.filter { !it.optBoolean("ok", true) }
        if (badSteps.isNotEmpty()) {
            // Shown as a count out of all recent steps, not as a rate, so small samples stay
            // visible.
            sb.append("\n${badSteps.size} of ${recentSteps.size} steps didn't work. Most often:")
            badSteps.groupingBy { it.optString("a") }.eachCount().entries.sortedByDescending { it.value }
                .take(3).forEach { (a, n) -> sb.append("\n• ${n}× $a") }
            val apps = badSteps.groupingBy { it.optString("app") }.eachCount().entries
                .sortedByDescending { it.value }.take(3)
            sb.append("\nIn these apps: " + apps.joinToString(", ") { "${it.key} (${it.value})" })
        }
        return sb.toString()
    }
}
