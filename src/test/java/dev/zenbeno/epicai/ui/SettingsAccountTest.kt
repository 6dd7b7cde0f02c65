/*
 * Drives the Account and usage pages through the helpers inherited from SettingsPageTest. One test
 * walks the browser sign-in round trip, cloud sync and sign-out; the other reads the daily
 * allowance and redeems codes against the stub server. Sign-in here goes through the page's own
 * redirect rather than the signIn shortcut, so both a refused answer and an accepted one reach the
 * activity as a new intent. Codes are registered with a POST to /stub/codes before the page opens,
 * and the server's record of who redeemed them is read back at the end.
 */
package dev.zenbeno.epicai.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.test.platform.app.InstrumentationRegistry
import dev.zenbeno.epicai.Auth
import dev.zenbeno.epicai.Chat
import dev.zenbeno.epicai.ChatRepo
import dev.zenbeno.epicai.Firestore
import dev.zenbeno.epicai.Msg
import dev.zenbeno.epicai.Store
import dev.zenbeno.epicai.StubServer
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SettingsAccountTest : SettingsPageTest() {

    @Test
    fun signInShowsThePersonSyncsAndSignsOut() {
        page("Account")
        shown("Not signed in")
        // The custom tab follows the page's redirect back into the app.
        fun signInAnswering(query: String) {
            click("Sign in")
            // nextStartedActivity pops the intent Robolectric recorded for the custom tab. Its URL
            // already carries the state, so each answer is appended after it.
            val tab = shadowOf(rule.activity).nextStartedActivity.data.toString()
            assertTrue(tab, tab.contains("/site.example/app-auth.html?state="))
            // callActivityOnNewIntent hands the redirect to the running activity instead of
            // starting a new one.
            InstrumentationRegistry.getInstrumentation()
                .callActivityOnNewIntent(rule.activity, Intent(Intent.ACTION_VIEW, Uri.parse(redirect("$tab&$query"))))
        }
        signInAnswering("error=Access%20denied")
        shown("Access denied")
        signInAnswering("email=ann@example.com")
        // The condition also waits for syncing to end, so the account's first sync has settled
        // before the cloud copy is changed below.
        until("signed in") { Auth.account.value != null && !ChatRepo.syncing.value }
        shown("Ann")
        shown("ann@example.com")
        until("photo") { rule.onAllNodesWithContentDescription("Profile photo").fetchSemanticsNodes().isNotEmpty() }

        // a chat kept on the account (another phone) arrives with Sync now
        val other = Chat.create().apply { title = "From the tablet"; messages.add(Msg("user", "hello")) }
        // The chat is written straight into the account's cloud document, outside the app, so only
        // Sync now can bring it into ChatRepo.
        runBlocking { Firestore.setField("aiChats", "ann@example.com", "chats", JSONArray().put(other.toJson())) }
        click("Sync now")
        until("synced") { ChatRepo.get(other.id) != null }

        click("Sign out")
        shown("Not signed in")
        assertNull(Auth.account.value)
        // Signing out clears the saved refresh token as well as the in-memory account.
        assertNull(Store.refreshToken)
    }

    @Test
    fun usageShowsTheAllowanceAndCodesRedeemOrAreRefused() {
        signIn("bo@example.com")
        // Registers MORE with a 90,000-token daily limit on the plus plan. NOPE is never
        // registered, so it is refused.
        StubServer.post("/stub/codes", """{"code":"MORE","limit":90000,"plan":"plus"}""")
        openAt("usage")
        shown("Free plan")
        // Before any code is redeemed, the account is on the free plan with a 50,000-token daily
        // limit.
        shown("0 of 50,000 tokens used today")
        back()
        assertFalse(has("Free plan"))

        openAt("codes")
        type("Code", "NOPE")
        click("Redeem")
        shown("That code isn't valid.")
        type("Code", "MORE")
        click("Redeem")
        shown("Redeemed.")
        shown("Plus plan")
        shown("0 of 90,000 tokens used today")
        // The server records redemptions per code as a list of emails, and this account must be
        // the only entry.
        assertEquals("[\"bo@example.com\"]", org.json.JSONObject(StubServer.get("/stub/codes"))
            .getJSONObject("redeemed").getJSONArray("MORE").toString())
    }
}
