package dev.zenbeno.epicai

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Today's usage of the signed-in account, and codes that raise its allowance. */
object Codes {
    data class Usage(val used: Long, val limit: Long, val plan: String)

    private const val API = "https://lumaro-ai.lumaro.example/api"

    private val current = MutableStateFlow<Usage?>(null)
    /** The last GET /api/usage; null before the first answer or while signed out. */
    val usage: StateFlow<Usage?> = current

    suspend fun refresh() {
        val token = Auth.token() ?: run { current.value = null; return }
        try {
            val r = withContext(Dispatchers.IO) {
                Http.request("GET", "$API/usage", headers = mapOf("Authorization" to "Bearer $token"))
            }
            if (!r.ok) return
            val j = JSONObject(r.text)
            current.value = Usage(j.optLong("used"), j.optLong("limit"), j.optString("plan"))
        } catch (_: Exception) {}
    }

    /** Redeem a code: null when it worked (usage is then refreshed), else the text to show. */
    suspend fun redeem(code: String): String? {
        val c = code.trim()
        if (c.isEmpty()) return "Enter a code."
        val token = Auth.token() ?: return "Sign in to redeem a code."
        val r = try {
            withContext(Dispatchers.IO) {
                Http.request("POST", "$API/redeem", JSONObject().put("code", c).toString(),
                    mapOf("Authorization" to "Bearer $token", "Content-Type" to "application/json"))
            }
        } catch (_: Exception) { return "Couldn't reach the server. Check your connection." }
        if (!r.ok) return (try { JSONObject(r.text).optString("error") } catch (_: Exception) { "" })
            .ifEmpty { "That code didn't work (${r.code})." }
        refresh()
        return null
    }
}
