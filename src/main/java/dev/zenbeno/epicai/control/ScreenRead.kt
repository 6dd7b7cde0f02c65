/*
 * Holds one captured screen's elements along with its size and a truncation flag, and renders them
 * two ways. describe gives the model one tagged line per element with its id, kind, label and
 * interaction flags. plainText gives only readable labels, leaving out passwords. Both stop at
 * maxChars.
 */
package dev.zenbeno.epicai.control

/**
 * A snapshot of one screen's elements.
 */
class ScreenRead(
    val pkg: String,
    val appName: String,
    val width: Int,
    val height: Int,
    val els: List<El>,
    val truncated: Boolean,
) {
    /** Compact text rendering for the model: one line per element with its flags. */
    fun describe(maxChars: Int = 9000): String {
        val sb = StringBuilder()
        for (e in els) {
            val flags = buildList {
                if (e.clickable) add("tap")
                if (e.editable) add("edit")
                if (e.scrollable) add("scroll")
                when (e.checked) { true -> add("on"); false -> add("off"); null -> {} }
                if (e.password) add("password")
            }.joinToString(",")
            // Flags are joined with commas, e.g. a clickable checked switch becomes "(tap,on)"; an
            // element without flags gets no parentheses.
            val line = "[${e.id}] ${e.kind} \"${e.label}\"" +
                (if (flags.isNotEmpty()) " ($flags)" else "") + "\n"
            // A line that would overflow is dropped whole, never cut; the marker is added once and
            // the loop stops.
            if (sb.length + line.length > maxChars) {
                sb.append("… (more elements not shown)\n"); break
            }
            sb.append(line)
        }
        // Adds the marker for a truncated capture unless the size cap already added it, so it
        // never appears twice.
        if (truncated && sb.endsWith("shown)\n").not()) sb.append("… (more elements not shown)\n")
        return sb.toString()
    }

    /** Plain readable text of the labelled, non-password elements. */
    fun plainText(maxChars: Int = 9000): String {
        val sb = StringBuilder()
        for (e in els) {
            if (e.password) continue
            if (e.label.isBlank()) continue
            // Images whose label is shorter than 3 characters are skipped.
            if (e.kind == "image" && e.label.length < 3) continue
            // The +1 counts the newline; on overflow an ellipsis is added and the rest is dropped.
            if (sb.length + e.label.length + 1 > maxChars) { sb.append("…"); break }
            sb.append(e.label).append('\n')
        }
        return sb.toString()
    }
}
