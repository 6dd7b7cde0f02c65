package dev.zenbeno.epicai

import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray

/**
 * Memory — persists what the AI knows about the user in their Firestore doc.
 */
object Memory {
    val facts = MutableStateFlow<List<String>>(emptyList())

    suspend fun remember(fact: String) {
        val f = fact.trim()
        // Duplicates and blank input are ignored, and nothing is added while learning is off.
        if (!learn.value || f.isEmpty() || facts.value.contains(f)) return
        facts.value = facts.value + f
        write()
    }

    suspend fun update(old: String, newFact: String) {
        if (!learn.value) return
        val o = old.trim()
        val n = newFact.trim()
        // Every exact match of the trimmed old fact is replaced; with no match the list is
        // unchanged but still written.
        facts.value = facts.value.map { if (it == o) n else it }
        write()
    }

    /**
     * Forgetting still works while learning is off, so the user can always remove entries.
     */
    suspend fun forget(fact: String) {
        val f = fact.trim()
        facts.value = facts.value.filter { it != f }
        write()
    }

    private suspend fun write() {
        val email = Auth.account.value?.email ?: return
        // Write failures are swallowed: the in-memory list stays updated even if the store is not.
        try { Firestore.setField("aiMemory", email, "facts", JSONArray(facts.value)) }
        catch (_: Exception) {}
    }

    /* ---- The expanded memory file ----
     * One long Firestore string at aiMemory/{email}.profile, read and written with
     * plain markdown: an optional "## Title" per section and "- " bullets inside.
     * It coexists with the short facts above (same doc, different field).
     *
     * The companion only files something while "learn" is on; the switch defaults to on. */
    val profile = MutableStateFlow("")
    val learn = MutableStateFlow(true)
    /** A "get to know me" pass in progress. */
    val interview = MutableStateFlow(false)
    const val PROFILE_MAX = 6000
    private const val PROMPT_MAX = 3000  // cap on what promptBlock puts into the system prompt
    private const val SECTION_MAX = 1200  // cap on one section's body

    /** Suggested section titles for the memory file. */
    private val SECTIONS = listOf(
        "About you", "Interests", "Preferences",
        "Work & study", "Goals & projects", "People & places", "How to help me"
    )

    suspend fun refresh() {
        val email = Auth.account.value?.email ?: return
        try {
            // A missing or non-array field reads as no facts, so another account's facts never
            // carry over; a failed read keeps them.
            facts.value = Firestore.getField("aiMemory", email, "facts")
                ?.let { arr -> (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() } }
                ?: emptyList()
            profile.value = Firestore.getAny("aiMemory", email, "profile") as? String ?: ""
            // On unless the stored value is explicitly false.
            learn.value = Firestore.getAny("aiMemory", email, "learn") as? Boolean ?: true
        } catch (_: Exception) {}
    }

    /**
     * Parse the file into sections. Anything before the first "## " heading is kept under
     * a blank title, so a file the user wrote with no headings survives untouched.
     */
    private class Sec(val title: String, var body: String)
    private fun parse(text: String): MutableList<Sec> {
        val out = mutableListOf<Sec>()
        var cur: Sec? = null
        val buf = mutableListOf<String>()
        fun flush() { cur?.body = buf.joinToString("\n").trim(); buf.clear() }
        for (line in text.replace("\r", "").split("\n")) {
            // A "##" line only counts as a heading when at least one space and a non-empty title
            // follow; trailing spaces are cut from the title.
            val m = Regex("^##\\s+(.+?)\\s*$").find(line)
            if (m != null) {
                flush()
                cur = Sec(m.groupValues[1], "").also { out.add(it) }
            } else {
                // Text before any heading gets a blank-titled section that build writes back
                // without a "## " line.
                if (cur == null) cur = Sec("", "").also { out.add(it) }
                buf.add(line)
            }
        }
        flush()
        /**
         * Drops the blank-title placeholder when the text before the first heading was empty, so
         * an empty file parses to no sections.
         */
        return out.filter { it.title.isNotEmpty() || it.body.isNotEmpty() }.toMutableList()
    }

    private fun build(secs: List<Sec>): String =
        secs.filter { it.title.isNotEmpty() || it.body.isNotEmpty() }
            .joinToString("\n\n") { s -> (if (s.title.isNotEmpty()) "## ${s.title}\n" else "") + s.body }
            .trim()

    /**
     * Replace one section, adding it if absent and dropping it on an empty body. Pure (no
     * I/O). Returns [text] unchanged when the section name is unusable or the result
     * would not fit.
     */
    fun applySection(text: String, section: String, content: String): String {
        // "#" and line breaks are replaced so the title cannot start a new heading or split one;
        // the 40-char cap keeps headings short.
        val t = Regex("[#\\n\\r]").replace(section, " ").trim().take(40)
        if (t.isEmpty()) return text
        val body = content.replace("\r", "").trim().take(SECTION_MAX)
        val secs = parse(text)
        // Case-insensitive match, but an existing section keeps its stored spelling of the title.
        val i = secs.indexOfFirst { it.title.equals(t, ignoreCase = true) }
        when {
            // An empty body deletes the section; deleting one that isn't there is a no-op.
            body.isEmpty() -> if (i >= 0) secs.removeAt(i)
            i >= 0 -> secs[i] = Sec(secs[i].title, body)
            else -> secs.add(Sec(t, body))
        }
        val out = build(secs)
        if (out.length > PROFILE_MAX) {
            // Would not fit: shrink THIS section rather than discard what was written.
            val room = PROFILE_MAX - (out.length - body.length)
            // Under 80 chars of room a truncated section would be too small to be worth saving, so
            // the whole update is refused and the old text kept.
            if (room < 80) return text
            // Looked up again because an absent section was appended at the end, so i may be -1
            // here.
            val j = secs.indexOfFirst { it.title.equals(t, ignoreCase = true) }
            secs[j] = Sec(secs[j].title, body.take(room))
            return build(secs)
        }
        return out
    }

    /**
     * Replace one section from a model update and save the file. A no-op while learning is
     * off.
     */
    suspend fun fromModel(section: String, text: String) {
        if (!learn.value) return
        val next = applySection(profile.value, section, text)
        // Unchanged text also covers a refused update from applySection, so nothing is written.
        if (next == profile.value) return
        profile.value = next
        writeProfile(next)
    }

    /**
     * Save the file, capped at [PROFILE_MAX]. Returns whether it stuck.
     */
    suspend fun saveProfile(text: String): Boolean {
        val email = Auth.account.value?.email ?: return false
        // Plain truncation to PROFILE_MAX, unlike applySection which shrinks one section.
        val clean = text.take(PROFILE_MAX)
        return try {
            Firestore.setValue("aiMemory", email, "profile", clean)
            Firestore.setValue("aiMemory", email, "profileUpdated", System.currentTimeMillis())
            // The flow is set only after both writes succeed, so a failed save leaves the old
            // profile shown.
            profile.value = clean
            true
        } catch (_: Exception) { false }
    }

    private suspend fun writeProfile(text: String) { saveProfile(text) }

    /** The user's switch. Turning it off drops nothing — it only stops new entries. */
    suspend fun setLearn(on: Boolean) {
        // Set before the sign-in check so the switch applies locally even when signed out.
        learn.value = on
        val email = Auth.account.value?.email ?: return
        try { Firestore.setValue("aiMemory", email, "learn", on) } catch (_: Exception) {}
    }

    fun promptBlock(): String {
        var p = profile.value.trim()
        // Cut at PROMPT_MAX (half of PROFILE_MAX) so a full file cannot crowd the system prompt;
        // the marker tells the model text is missing.
        if (p.length > PROMPT_MAX) p = p.take(PROMPT_MAX) + "\n[… the rest of the file was left out …]"
        val sb = StringBuilder("\n\n")
        if (p.isNotEmpty()) {
            sb.append("Your memory file about this user. They can read and edit it themselves at any time, ")
                .append("so whatever it says now is the truth, even if it differs from what you noted before. ")
                .append("Use it naturally, the way someone who actually knows them would, and don't recite it back:\n")
                .append("<memory_file>\n").append(p).append("\n</memory_file>")
        } else {
            sb.append("Your memory file about this user is still empty.")
        }
        if (!learn.value) {
            sb.append("\n\nThe user has switched learning off: do NOT call remember_fact, update_memory or ")
                .append("update_profile, and do not ask questions meant to learn about them. Only use what is written above.")
        } else {
            sb.append("\n\nGetting to know them: you are meant to learn who this person is, so that you can help ")
                .append("them better every time. Keep the memory file with the update_profile tool (sections such as ")
                .append(SECTIONS.joinToString(", "))
                .append("; the content you send replaces that whole section, so merge what is already there with ")
                .append("what you just learned; use \"- \" bullets). File anything LASTING (who they are, what they ")
                .append("study or do, what they like, how they want answers, what they are working towards), not ")
                .append("details of one task. Do it quietly, without announcing it. When something changes or they ")
                .append("correct you, update it straight away; if they ask you to forget something, remove it at once.")
                .append("\nFilling the gaps: when the file is thin and the conversation is relaxed, you may finish an ")
                .append("answer with ONE short, friendly question that helps you know them better (what they are ")
                .append("studying, what they are working on, how they like explanations), at most once every few ")
                .append("messages, never while they are busy with a task, stressed or in a hurry, and never as a ")
                .append("list of questions. Skip it when the file is already rich.")
                .append("\nNever ask for or store passwords, ID, card or bank numbers, an exact home address, health, ")
                .append("religion, sexuality or political views, or private details about other people. If they ")
                .append("volunteer something sensitive, only note it when it clearly helps them and they would want it kept.")
        }
        return sb.toString()
    }

    /** Opening request for a "get to know me" interview. */
    const val GET_TO_KNOW =
        "Please get to know me. Ask me a few short questions, one at a time (what I " +
        "should call you, what I study or do, what I am into, how I like answers " +
        "explained), wait for my answer each time, and fill in your memory file as " +
        "we go. Start with the first question."
}
