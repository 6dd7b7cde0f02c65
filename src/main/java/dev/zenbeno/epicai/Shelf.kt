/*
 * Keeps pinned chats, notebooks of chats and chat-to-share-id links in three state flows,
 * persisted together as one JSON string in Store.shelf. load fills all three flows from that
 * string. Each mutator replaces flow values with new collections and then calls save, which
 * rewrites the whole document. load should run before any mutator, or save would overwrite stored
 * data with empty collections.
 */
package dev.zenbeno.epicai

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/** Pins, notebooks and share ids, kept together in one JSON document. */
object Shelf {
    class Notebook(val id: String, val name: String, val chats: Set<String>)
    val pinned = MutableStateFlow<Set<String>>(emptySet())
    val notebooks = MutableStateFlow<List<Notebook>>(emptyList())
    /** chat id → public share id. */
    val shares = MutableStateFlow<Map<String, String>>(emptyMap())

    fun load() {
        /**
         * An unparseable document falls back to an empty object, so every collection below loads
         * as empty.
         */
        val o = try { JSONObject(Store.shelf) } catch (_: Exception) { JSONObject() }
        pinned.value = o.optJSONArray("pinned")?.let { a -> (0 until a.length()).map { a.optString(it) }.toSet() } ?: emptySet()
        shares.value = o.optJSONObject("shares")?.let { s -> s.keys().asSequence().associateWith { s.optString(it) } } ?: emptyMap()
        /**
         * Entries that are not objects are skipped; a missing id or name becomes an empty string,
         * and missing chats become an empty set.
         */
        notebooks.value = o.optJSONArray("notebooks")?.let { a ->
            (0 until a.length()).mapNotNull { i ->
                val n = a.optJSONObject(i) ?: return@mapNotNull null
                Notebook(n.optString("id"), n.optString("name"),
                    n.optJSONArray("chats")?.let { c -> (0 until c.length()).map { c.optString(it) }.toSet() } ?: emptySet())
            }
        } ?: emptyList()
    }

    private fun save() {
        Store.shelf = JSONObject()
            .put("pinned", JSONArray(pinned.value.toList()))
            .put("shares", JSONObject(shares.value))
            .put("notebooks", JSONArray(notebooks.value.map { nb ->
                JSONObject().put("id", nb.id).put("name", nb.name).put("chats", JSONArray(nb.chats.toList()))
            }))
            .toString()
    }

    fun togglePin(chatId: String) {
        pinned.value = if (chatId in pinned.value) pinned.value - chatId else pinned.value + chatId
        save()
    }

    fun newNotebook(name: String): Notebook {
        // The id is the first 8 characters of a random UUID. The name is trimmed, defaulted when
        // blank and cut to 40 characters, so "  " becomes "Untitled notebook".
        val nb = Notebook(UUID.randomUUID().toString().take(8),
            name.trim().ifEmpty { "Untitled notebook" }.take(40), emptySet())
        notebooks.value = notebooks.value + nb
        save()
        return nb
    }

    fun rename(id: String, name: String) {
        // A blank new name keeps the old one; an unknown id changes nothing but still saves.
        notebooks.value = notebooks.value.map { if (it.id == id) Notebook(it.id, name.trim().ifEmpty { it.name }.take(40), it.chats) else it }
        save()
    }

    fun delete(id: String) {
        notebooks.value = notebooks.value.filter { it.id != id }
        save()
    }

    /**
     * The chat is added if absent and removed if present, only in the notebook whose id matches.
     */
    fun toggleInNotebook(id: String, chatId: String) {
        notebooks.value = notebooks.value.map {
            if (it.id != id) it else Notebook(it.id, it.name, if (chatId in it.chats) it.chats - chatId else it.chats + chatId)
        }
        save()
    }

    /**
     * A null id removes the chat's share entry; otherwise the entry is added or replaced.
     */
    fun setShare(chatId: String, id: String?) {
        shares.value = if (id == null) shares.value - chatId else shares.value + (chatId to id)
        save()
    }

    /** Drop every trace of a chat from the shelf + unpublish its share. */
    fun forget(chatId: String) {
        // The remote share is deleted on a background coroutine, while the local entry is removed
        // at once without waiting for that result.
        shares.value[chatId]?.let { sid ->
            CoroutineScope(Dispatchers.IO).launch { Shares.delete(sid) }
            shares.value = shares.value - chatId
        }
        pinned.value = pinned.value - chatId
        // Notebooks are kept even if this leaves them empty.
        notebooks.value = notebooks.value.map { Notebook(it.id, it.name, it.chats - chatId) }
        save()
    }
}
