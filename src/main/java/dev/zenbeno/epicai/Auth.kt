package dev.zenbeno.epicai

import android.content.Context
import android.net.Uri
import android.util.Base64
import androidx.browser.customtabs.CustomTabsIntent
import java.net.URLEncoder
import java.security.SecureRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import kotlin.text.Charsets

/**
 * Sign-in runs in a Custom Tab against the site, which redirects back with the `state` this app
 * sent and a refresh token (`rt`). The app exchanges the refresh token for a Firebase ID token,
 * cached until shortly before it expires.
 */
object Auth {
    /** The signed-in user, or null. */
    val account = MutableStateFlow<Account?>(null)

    /** True while sign-in is mid-flight. */
    val busy = MutableStateFlow(false)

    /** null | "Sign-in was cancelled.", etc. */
    val error = MutableStateFlow<String?>(null)

    private var idToken: String? = null
    private var expiresAt: Long = 0L
    private val lock = Mutex()

    fun load() {
        val profile = Store.profile
        // Restore the account only when both a refresh token and a profile were saved.
        if (Store.refreshToken != null && profile != null) {
            account.value = Account(
                email = profile.optString("email"),
                name = profile.optString("name"),
                photo = profile.optString("photo").ifEmpty { null },
                uid = profile.optString("uid"),
            )
        }
    }

    /** Start sign-in: open the site's bridge in a Custom Tab. */
    fun begin(ctx: Context) {
        // 16 random bytes as 32 hex characters, unguessable, so a redirect that doesn't carry it
        // back is refused.
        val state = ByteArray(16).also { SecureRandom().nextBytes(it) }
            .joinToString("") { "%02x".format(it) }
        Store.pendingState = state
        error.value = null
        val url = "https://site.example/app-auth.html?state=$state"
        try {
            CustomTabsIntent.Builder().build().launchUrl(ctx, Uri.parse(Http.route(url)))
        } catch (e: Exception) {
            // No browser could open the tab: report it as an error.
            error.value = "couldn't open the browser: ${e.message}"
        }
    }

    /** Complete sign-in on return from the Custom Tab. */
    suspend fun complete(uri: Uri) {
        val state = uri.getQueryParameter("state")
        val rt = uri.getQueryParameter("rt")
        // A missing state is rejected too, since pendingState may also be null.
        if (state == null || state != Store.pendingState) {
            // no pending sign-in matches: a stale or forged redirect
            error.value = "That sign-in wasn't started from this app. Try again."
            return
        }
        // Clear the state before checking the result, so each state value completes at most one
        // redirect.
        Store.pendingState = null
        if (rt.isNullOrEmpty()) {
            error.value = uri.getQueryParameter("error") ?: "Sign-in was cancelled."
            return
        }
        busy.value = true
        try {
            if (!refresh(rt)) error.value = "Couldn't finish signing in. Try again."
        } finally {
            busy.value = false
        }
    }

    /** ID token, refreshed when stale. Null if nobody is signed in. */
    suspend fun token(): String? {
        // Holding the lock across the refresh means concurrent callers wait for one exchange
        // instead of each spending the refresh token.
        lock.withLock {
            // Reuse the cached token only while more than two minutes remain, so a token handed
            // out doesn't expire mid-request; expiresAt of 0 always forces a refresh.
            idToken?.let { if (System.currentTimeMillis() < expiresAt - 120_000) return it }
            val rt = Store.refreshToken ?: return null
            return if (refresh(rt)) idToken else null
        }
    }

    private suspend fun refresh(rt: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val r = Http.request(
                "POST", "https://securetoken.googleapis.com/v1/token?key=YOUR_FIREBASE_API_KEY",
                body = "grant_type=refresh_token&refresh_token=${URLEncoder.encode(rt, "UTF-8")}",
                headers = mapOf("Content-Type" to "application/x-www-form-urlencoded"),
            )
            if (!r.ok) {
                // 400/401: the refresh token was rejected
                if (r.code == 400 || r.code == 401) signOut()
                return@withContext false
            }
            val json = JSONObject(r.text)
            idToken = json.getString("id_token")
            // expires_in arrives as a string of seconds; "3600" gives one hour, stored as an
            // absolute millisecond deadline.
            expiresAt = System.currentTimeMillis() + json.optString("expires_in", "3600").toLong() * 1000
            // Keep the old refresh token when the response omits a new one.
            Store.refreshToken = json.optString("refresh_token", rt)
            val claims = claims(idToken!!)
            val profile = JSONObject()
                .put("email", claims.optString("email"))
                .put("name", claims.optString("name").ifEmpty { claims.optString("email").substringBefore('@') })
                .put("photo", claims.optString("picture"))
                .put("uid", json.optString("user_id", claims.optString("user_id")))
            Store.profile = profile
            account.value = Account(
                email = profile.optString("email"),
                name = profile.optString("name"),
                photo = profile.optString("photo").ifEmpty { null },
                uid = profile.optString("uid"),
            )
            true
        } catch (_: Exception) {
            // Malformed JSON or a missing id_token lands here and leaves account unchanged.
            false
        }
    }

    /** Decode a JWT payload without checking its signature. */
    private fun claims(jwt: String): JSONObject = try {
        // A token without a second segment throws and yields empty claims.
        val payload = jwt.split('.')[1]
        JSONObject(String(Base64.decode(payload, Base64.URL_SAFE), Charsets.UTF_8))
    } catch (_: Exception) {
        JSONObject()
    }

    /** Forget the local session. */
    fun signOut() {
        Store.refreshToken = null
        Store.profile = null
        idToken = null
        expiresAt = 0L
        account.value = null
        SiteTools.forgetSelf()
    }
}
