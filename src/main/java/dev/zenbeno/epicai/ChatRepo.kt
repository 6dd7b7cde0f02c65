/*
 * Keeps every chat in a state flow, newest first, and mirrors it to a local JSON file and to one
 * remote document per signed-in account email. save and delete change the flow at once, then write
 * the file and push on the app scope. sync pulls remote chats, merges them by id, then writes and
 * pushes the result. Chats with no messages are never written.
 */
package dev.zenbeno.epicai

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import java.io.File
import org.json.JSONArray

/**
 * Holds and persists all chat threads, and syncs them to Firestore
 * (aiChats, one document per account email).
 */
object ChatRepo {
    val chats = MutableStateFlow<List<Chat>>(emptyList())
    val syncing = MutableStateFlow(false)

    /** Bumped on every save. */
    val rev = MutableStateFlow(0)

    private val file: File get() = File(App.instance.filesDir, "chats.json")

    fun load() {
        // Any read or parse failure, including a missing file, leaves the list empty.
        chats.value = try {
            val arr = JSONArray(file.readText())
            (0 until arr.length())
                .map { Chat.fromJson(arr.getJSONObject(it)) }
                .sortedByDescending { it.updatedAt }
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun writeLocal() {
        try {
            // Empty chats stay in memory but are left out of the file, so they are gone after the
            // next load.
            val arr = JSONArray(chats.value.filter { it.messages.isNotEmpty() }.map { it.toJson() })
            file.writeText(arr.toString())
        } catch (e: Exception) {}
    }

    fun get(id: String?): Chat? = chats.value.firstOrNull { it.id == id }

    fun save(chat: Chat) {
        chat.updatedAt = System.currentTimeMillis()
        rev.value++
        if (chats.value.any { it.id == chat.id }) {
            // The sort uses the fresh timestamp for this id, which moves it to the front.
            chats.value = chats.value.sortedByDescending {
                if (it.id == chat.id) chat.updatedAt else it.updatedAt
            }
        } else {
            chats.value = listOf(chat) + chats.value
        }
        App.scope.launch { writeLocal(); push() }
    }

    fun delete(id: String) {
        chats.value = chats.value.filter { it.id != id }
        App.scope.launch { writeLocal(); push() }
    }

    suspend fun push() {
        // With no signed-in email nothing is pushed, though the local file is still written.
        val key = Auth.account.value?.email ?: return
        try {
            // The list is kept newest first, so the remote copy holds only the 60 most recent
            // non-empty chats.
            val arr = JSONArray(chats.value.filter { it.messages.isNotEmpty() }.take(60).map { it.toJson() })
            Firestore.setField("aiChats", key, "chats", arr)
        } catch (e: Exception) {}
    }

    suspend fun sync() {
        val key = Auth.account.value?.email ?: return
        syncing.value = true
        try {
            val remote = Firestore.getField("aiChats", key, "chats")
            val merged = LinkedHashMap<String, Chat>()
            chats.value.forEach { merged[it.id] = it }
            if (remote != null) {
                for (i in 0 until remote.length()) {
                    val rc = try { Chat.fromJson(remote.getJSONObject(i)) } catch (e: Exception) { continue }
                    val lc = merged[rc.id]
                    // A remote chat replaces the local one only when strictly newer: local 100
                    // against remote 100 keeps the local chat.
                    if (lc == null || rc.updatedAt > lc.updatedAt) merged[rc.id] = rc
                }
            }
            chats.value = merged.values.sortedByDescending { it.updatedAt }
            writeLocal()
            push()
        } catch (e: Exception) {
        } finally {
            // The flag is cleared here, so it drops even when the fetch fails.
            syncing.value = false
        }
    }
}
