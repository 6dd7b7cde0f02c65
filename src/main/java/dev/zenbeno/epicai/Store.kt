/*
 * Keeps the app's small persistent state in one private SharedPreferences file named "epicai",
 * exposed as typed properties. Getters read with a default, and setters write in the background
 * through apply(). init must run before any property is touched, because every accessor goes
 * through the lateinit handle. The refresh token and the "pvKey" entry go through SecretBox.seal
 * on write and SecretBox.open on read, so only sealed text is kept in prefs.
 */
package dev.zenbeno.epicai

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/** Small persistent prefs: the sealed refresh token, the cached profile and settings. */
object Store {
    /**
     * Reading any property before init throws, because this handle stays unassigned until then.
     */
    private lateinit var sp: SharedPreferences

    fun init(ctx: Context) {
        sp = ctx.getSharedPreferences("epicai", Context.MODE_PRIVATE)
    }

    /**
     * Setting null removes the entry instead of sealing anything.
     */
    var refreshToken: String?
        get() = sp.getString("rt", null)?.let(SecretBox::open)
        set(v) = sp.edit().run { if (v == null) remove("rt") else putString("rt", SecretBox.seal(v)); apply() }

    /**
     * Malformed stored JSON reads back as null rather than throwing.
     */
    var profile: JSONObject?
        get() = sp.getString("profile", null)
            ?.let { try { JSONObject(it) } catch (e: Exception) { null } }
        set(v) = sp.edit().run { if (v == null) remove("profile") else putString("profile", v.toString()); apply() }

    /**
     * In SharedPreferences, putString with null behaves like remove, so clearing this deletes the
     * key.
     */
    var pendingState: String?
        get() = sp.getString("state", null)
        set(v) = sp.edit().putString("state", v).apply()

    var screenMode: String
        get() = sp.getString("screenMode", "smart") ?: "smart"
        set(v) = sp.edit().putString("screenMode", v).apply()

    var controlEnabled: Boolean
        get() = sp.getBoolean("control", true)
        set(v) = sp.edit().putBoolean("control", v).apply()

    var confirmRisky: Boolean
        get() = sp.getBoolean("confirmRisky", true)
        set(v) = sp.edit().putBoolean("confirmRisky", v).apply()

    var speakReplies: Boolean
        get() = sp.getBoolean("speak", false)
        set(v) = sp.edit().putBoolean("speak", v).apply()

    var wakeWord: Boolean
        get() = sp.getBoolean("wake", false)
        set(v) = sp.edit().putBoolean("wake", v).apply()

    var picovoiceKey: String
        get() = sp.getString("pvKey", null)?.let { SecretBox.open(it) } ?: ""
        set(v) = sp.edit().run {
            // For example, "  abc " is sealed as "abc", while "   " removes the entry so the
            // getter returns "".
            if (v.isBlank()) remove("pvKey") else putString("pvKey", SecretBox.seal(v.trim()))
            apply()
        }

    var aiFeatures: Boolean
        get() = sp.getBoolean("aiFeatures", false)
        set(v) = sp.edit().putBoolean("aiFeatures", v).apply()

    var googleConnected: Boolean
        get() = sp.getBoolean("googleConnected", false)
        set(v) = sp.edit().putBoolean("googleConnected", v).apply()

    var haptics: Boolean
        get() = sp.getBoolean("haptics", true)
        set(v) = sp.edit().putBoolean("haptics", v).apply()

    var notifyReplies: Boolean
        get() = sp.getBoolean("notifyReplies", true)
        set(v) = sp.edit().putBoolean("notifyReplies", v).apply()

    var inlineViz: Boolean
        get() = sp.getBoolean("inlineViz", true)
        set(v) = sp.edit().putBoolean("inlineViz", v).apply()

    /**
     * When unset, this reads as the empty JSON object text "{}", and connectors reads as "[]".
     */
    var shelf: String
        get() = sp.getString("shelf", null) ?: "{}"
        set(v) = sp.edit().putString("shelf", v).apply()

    /**
     * Reads 0 until a version has been stored.
     */
    var termsVersion: Int
        get() = sp.getInt("termsVersion", 0)
        set(v) = sp.edit().putInt("termsVersion", v).apply()

    var connectors: String
        get() = sp.getString("connectors", null) ?: "[]"
        set(v) = sp.edit().putString("connectors", v).apply()

    var assistListens: Boolean
        get() = sp.getBoolean("assistListens", false)
        set(v) = sp.edit().putBoolean("assistListens", v).apply()

    // ── current chat persistence ───────────────────────────────────────────
    // The in-progress chat, kept in prefs so it survives restarts.

    var currentChat: String?
        get() = sp.getString("currentChat", null)
        set(v) = sp.edit().putString("currentChat", v).apply()
}
