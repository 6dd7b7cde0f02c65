package dev.zenbeno.epicai

import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/** What the Core tests share: a fresh stub and app state, waiting on the paused main looper, sign-in. */
internal object CoreKit {
    val app: App get() = ApplicationProvider.getApplicationContext()

    /** Idle the main looper and poll until [cond] holds. */
    fun until(timeoutMs: Long = 15_000, cond: () -> Boolean) {
        // The deadline is wall-clock time: the looper is idled on each pass, but the condition may
        // wait on work off the main thread, which only real time moves on.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Idle first, so that work posted to the paused main looper has run before the
            // condition is read.
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            Thread.sleep(20)
        }
    }

    /** Objects outlive the test's App: start each test from a clean stub and a new user's state. */
    fun fresh(agree: Boolean = true) {
        // start() reuses a stub that already answers, and reset() then clears what the previous
        // test left in it.
        StubServer.start(); StubServer.reset()
        Memory.facts.value = emptyList(); Memory.profile.value = ""; Memory.learn.value = true
        Auth.error.value = null
        if (agree) Consent.agree()
    }

    /** Undo a sign-in, after the test (App.onCreate would otherwise sync a stale account). */
    fun end() { if (Auth.account.value != null) Auth.signOut() }

    /** The epicai://auth callback the sign-in page redirects to, for [state] (the stub mints the token). */
    fun callback(state: String, email: String): Uri {
        val page = Http.route("https://site.example/app-auth.html?state=$state&email=$email")
        val c = java.net.URL(page).openConnection() as java.net.HttpURLConnection
        c.instanceFollowRedirects = false
        check(c.responseCode == 302)
        return Uri.parse(c.getHeaderField("Location")).also { c.disconnect() }
    }

    /** Sign in as the Custom Tab round trip would, straight through Auth. */
    fun signIn(email: String) {
        // The pending state in Store and the state in the callback are the same string, as after a
        // real round trip.
        Store.pendingState = "st-$email"
        runBlocking { Auth.complete(callback("st-$email", email)) }
        check(Auth.account.value?.email == email) { "sign-in failed: ${Auth.error.value}" }
    }

    /** Send [text] and wait for the turn to wind down; the reply. */
    fun turn(vm: ChatViewModel, text: String): Msg {
        vm.send(text)
        // Wait on sending rather than on the message count, so the reply is complete when last()
        // reads it.
        until { !vm.sending }
        return vm.chat.messages.last()
    }

    fun requests() = JSONArray(StubServer.get("/stub/requests"))
    /**
     * This takes the last request the stub saw, and the first of its messages as the system
     * prompt.
     */
    fun lastSystem(): String = requests().let { it.getJSONObject(it.length() - 1) }
        .getJSONArray("messages").getJSONObject(0).getString("content")
    fun doc(key: String): JSONObject? = JSONObject(StubServer.get("/stub/firestore")).optJSONObject(key)
    fun events(vararg e: String) = JSONArray(e.map { JSONObject(it) })
}
