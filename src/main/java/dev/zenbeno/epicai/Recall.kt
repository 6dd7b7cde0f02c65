package dev.zenbeno.epicai

/** Brings in what other chats said about the words of the current prompt. */
object Recall {
    private const val MAX = 1500
    private const val SNIPPET = 300
    private val stop = setOf(
        "about", "after", "again", "also", "because", "been", "before", "being", "could", "does",
        "doing", "from", "have", "here", "into", "just", "like", "make", "more", "much", "only",
        "other", "over", "please", "should", "some", "than", "that", "their", "them", "then",
        "there", "these", "they", "this", "what", "when", "where", "which", "while", "with",
        "would", "your", "yours", "tell", "know", "want", "need",
    )

    private fun words(s: String) = Regex("[\\p{L}\\p{N}]{4,}").findAll(s.lowercase()).map { it.value }.filter { it !in stop }.toSet()

    /**
     * The snippets of the other chats that share the most words with [query], best first and
     * capped; "" when none shares at least two.
     */
    fun prompt(chats: List<Chat>, currentId: String, query: String): String {
        val want = words(query)
        if (want.isEmpty()) return ""
        val hits = chats.asSequence().filter { it.id != currentId }.flatMap { c ->
            c.messages.asSequence().filter { it.text.isNotBlank() && !it.error }.map { m ->
                Triple((words(m.text) intersect want).size, c.title, m)
            }
        }.filter { it.first >= minOf(2, want.size) }.sortedByDescending { it.first }.take(4).toList()
        if (hits.isEmpty()) return ""
        val sb = StringBuilder("[From your earlier chats with this user; use only if it helps]\n")
        for ((_, title, m) in hits) {
            val line = "- “${title.take(60)}”, ${if (m.role == "user") "they said" else "you said"}: ${m.text.replace(Regex("\\s+"), " ").take(SNIPPET)}\n"
            if (sb.length + line.length > MAX) break
            sb.append(line)
        }
        return sb.append("[End of earlier chats]").toString()
    }
}
