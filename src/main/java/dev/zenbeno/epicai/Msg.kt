package dev.zenbeno.epicai

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONArray
import org.json.JSONObject

/**
 * One chat message. What the UI shows is Compose state, so a streaming reply redraws as it
 * changes; [extra] holds what is stored with it (rating, timings, the time it was answered).
 */
class Msg(val role: String, text: String, val extra: JSONObject = JSONObject()) {
    var text by mutableStateOf(text)
    var thinking by mutableStateOf(false)
    var status by mutableStateOf<String?>(null)
    var reasoning by mutableStateOf("")
    var error by mutableStateOf(false)
    /** The error is the daily limit. */
    var limit by mutableStateOf(false)
    /** The prompt this reply asks leave to read the screen for. */
    var askScreen by mutableStateOf<String?>(null)
    /** The goal of a phone-control job the person took over, to carry on. */
    var resume by mutableStateOf<String?>(null)
    var screenNote by mutableStateOf<String?>(null)
    /** 1 good, -1 bad, 0 none; kept in extra.rating. */
    var rating by mutableIntStateOf(extra.optInt("rating"))

    val attachments = mutableStateListOf<Attach>()
    private val picList = mutableStateListOf<Pic>()
    /** Pictures drawn for this reply, saved through [Pics]. */
    val pics: List<Pic> get() = picList
    fun addPic(p: Pic) { picList.add(p) }
    /** Small notes under the reply ("Used add (calc)"); a link rides after SiteTools.CHIP_LINK. */
    val chips = mutableStateListOf<String>()
    /** The tools the server reported using. */
    val used = mutableStateListOf<String>()

    // Attachments are stored by name only: their bytes went to the model once.
    fun toJson(): JSONObject = JSONObject().put("role", role).put("text", text).put("extra", extra).apply {
        if (pics.isNotEmpty()) put("pics", JSONArray(pics.map {
            JSONObject().put("id", it.id).put("w", it.w).put("h", it.h).put("best", it.best).put("prompt", it.prompt)
        }))
        if (chips.isNotEmpty()) put("chips", JSONArray(chips.toList()))
        if (used.isNotEmpty()) put("used", JSONArray(used.toList()))
        if (attachments.isNotEmpty()) put("attachments", JSONArray(attachments.map { it.name }))
    }

    companion object {
        fun fromJson(o: JSONObject): Msg {
            val m = Msg(o.optString("role", "user"), o.optString("text"), o.optJSONObject("extra") ?: JSONObject())
            fun strings(key: String) = o.optJSONArray(key)?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList()
            o.optJSONArray("pics")?.let { a ->
                for (i in 0 until a.length()) a.optJSONObject(i)?.let {
                    m.addPic(Pic(it.optString("id"), it.optInt("w"), it.optInt("h"), it.optBoolean("best"), it.optString("prompt")))
                }
            }
            m.chips.addAll(strings("chips"))
            m.used.addAll(strings("used"))
            strings("attachments").forEach { m.attachments.add(Attach(it)) }
            return m
        }
    }
}
