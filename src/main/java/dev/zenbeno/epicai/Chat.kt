/*
 * Holds one conversation (id, title, messages, timestamp) and the summary state for its leading
 * messages, and converts it to and from JSON. fromJson puts messages into a Compose state list, as
 * create does for a new chat.
 */
package dev.zenbeno.epicai

import androidx.compose.runtime.mutableStateListOf
import org.json.JSONArray
import org.json.JSONObject

class Chat(
    val id: String,
    var title: String,
    val messages: MutableList<Msg>,
    var updatedAt: Long,
) {
    /** Digest of the earliest messages; persisted in toJson. */
    var summary: String? = null
    /** How many leading messages the summary covers. */
    var summarized = 0

    /**
     * Empty and error messages are left out. A null summary is written as an empty string, which
     * fromJson reads back as null.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("title", title)
        .put("updatedAt", updatedAt)
        .put("summary", summary ?: "").put("summarized", summarized)
        .put("messages", JSONArray().also { arr ->
            for (m in messages) if (m.text.isNotEmpty() && !m.error) arr.put(m.toJson())
        })

    companion object {
        fun fromJson(o: JSONObject): Chat {
            val msgs = o.optJSONArray("messages") ?: JSONArray()
            val list = mutableStateListOf<Msg>()
            for (i in 0 until msgs.length()) list.add(Msg.fromJson(msgs.getJSONObject(i)))
            // A missing title becomes "new chat" and a missing updatedAt becomes 0.
            return Chat(o.getString("id"), o.optString("title", "new chat"), list, o.optLong("updatedAt"))
                .also { c -> o.optString("summary").takeIf { it.isNotBlank() }?.let { c.summary = it }; c.summarized = o.optInt("summarized") }
        }

        fun create(): Chat {
            // The id is "c", then the current millis in base 36, then the last six characters of a
            // random double's text.
            val id = "c" + System.currentTimeMillis().toString(36) + Math.random().toString().takeLast(6)
            return Chat(id, "new chat", mutableStateListOf(), System.currentTimeMillis())
        }
    }
}
