package dev.zenbeno.epicai

import android.content.Intent
import android.net.Uri
import dev.zenbeno.epicai.CoreKit.app
import dev.zenbeno.epicai.CoreKit.callback
import dev.zenbeno.epicai.CoreKit.doc
import dev.zenbeno.epicai.CoreKit.events
import dev.zenbeno.epicai.CoreKit.signIn
import dev.zenbeno.epicai.CoreKit.turn
import dev.zenbeno.epicai.CoreKit.until
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The account: sign-in through the epicai://auth callback, cloud sync of chats and memory, usage and codes. */
@RunWith(RobolectricTestRunner::class)
class CoreAccountTest {
    @Before fun setUp() = CoreKit.fresh()
    @After fun tearDown() = CoreKit.end()

    /**
     * The whole chat document as text, or empty when the stub has none, so a contains check
     * returns false instead of throwing before the sync lands.
     */
    private fun chatsIn(email: String) = doc("aiChats/$email")?.toString().orEmpty()
    /**
     * Only the facts field of the memory document; a missing document or field reads as empty. The
     * profile is checked separately.
     */
    private fun factsIn(email: String) = doc("aiMemory/$email")?.optJSONObject("facts")?.toString().orEmpty()

    /** Sign in as a person does: the page opens from the app, and its redirect comes back to MainActivity. */
    private fun signInThroughTheApp(ctl: ActivityController<MainActivity>, email: String) {
        // Auth.begin is expected to start an activity for the sign-in page. The shadow's next
        // started activity is that intent, and its data URI carries the state the app will later
        // demand back.
        Auth.begin(ctl.get())
        val page = shadowOf(ctl.get()).nextStartedActivity.data!!
        // The page URL goes through the stub base, with the original host kept as the first path
        // segment.
        assertTrue(page.toString().startsWith(System.getProperty("epicai.server") + "/site.example/app-auth.html?state="))
        // callback asks the stub for the redirect with this same state, so the intent handed to
        // the running activity answers a sign-in the app itself began.
        ctl.newIntent(Intent(Intent.ACTION_VIEW, callback(page.getQueryParameter("state")!!, email)))
    }

    @Test
    fun signInSyncsChatsAndMemoryWhichComeBackThenSignOut() {
        // The chat is made while signed out, so the test also shows an earlier local chat reaching
        // the account once one signs in.
        val vm = ChatViewModel(app)
        turn(vm, "Plan my trip to Lisbon")
        val id = vm.chat.id
        val ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        // A redirect this app didn't start is refused.
        ctl.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("epicai://auth?state=forged&rt=x")))
        // Waits for the error instead of a fixed time, since the refusal may be handled off the
        // main thread.
        until { Auth.error.value != null }
        assertNull(Auth.account.value)
        signInThroughTheApp(ctl, "ana@example.com")
        // Both conditions are checked in one wait. The account can be set before the chat upload
        // finishes, so checking only the email could pass before Lisbon reaches the stub.
        until { Auth.account.value?.email == "ana@example.com" && chatsIn("ana@example.com").contains("Lisbon") }
        assertEquals("Ana", Auth.account.value!!.name)
        // The assertion right after, with no until, relies on remember having written to the stub
        // before it returns.
        runBlocking { Memory.remember("Visits Lisbon in May") }
        assertTrue(factsIn("ana@example.com").contains("Visits Lisbon in May"))
        // Started again, signed in, with the local copies gone: the start sync brings them back.
        app.filesDir.resolve("chats.json").delete(); ChatRepo.chats.value = emptyList(); Memory.facts.value = emptyList()
        // Calling onCreate again on the same App runs the start sync for the account that is still
        // signed in.
        app.onCreate()
        until { ChatRepo.get(id) != null && Memory.facts.value == listOf("Visits Lisbon in May") }
        // Sign out: the session goes, nothing more is written to the account.
        Auth.signOut()
        // Sign-out clears both the visible account and the stored refresh token, so token() has
        // nothing left to work from.
        assertNull(Auth.account.value); assertNull(Store.refreshToken)
        runBlocking { assertNull(Auth.token()) }
        // Another account, with no memory yet, signs in: none of Ana's facts go with it.
        signInThroughTheApp(ctl, "bo@example.com")
        // An empty fact list under Bo shows that what Ana had locally is not carried over to the
        // new account.
        until { Auth.account.value?.email == "bo@example.com" && Memory.facts.value.isEmpty() }
        Auth.signOut()
        // A fresh install: nothing local until the same account signs in again.
        app.filesDir.resolve("chats.json").delete(); ChatRepo.load(); Memory.facts.value = emptyList()
        assertTrue(ChatRepo.chats.value.isEmpty())
        signInThroughTheApp(ctl, "ana@example.com")
        // Waits on the first message and on non-empty facts together, since chats and memory come
        // down separately.
        until { ChatRepo.get(id)?.messages?.firstOrNull()?.text == "Plan my trip to Lisbon" && Memory.facts.value.isNotEmpty() }
        // The stub's reply echoes the prompt. A second message starting with You said shows the
        // whole exchange came back, not only the question.
        assertTrue(ChatRepo.get(id)!!.messages[1].text.startsWith("You said"))
    }

    @Test
    fun memoryEventsChangeMemoryAndReachTheCloud() {
        signIn("mem@example.com")
        val vm = ChatViewModel(app)
        StubServer.queueEvents(
            events("""{"remember":"Likes green tea"}""", """{"profile":{"section":"Interests","content":"- tea"}}""",
                """{"choices":[{"delta":{"content":"Noted."}}]}"""),
            events("""{"updateMemory":{"old":"Likes green tea","new":"Likes oolong tea"}}""", """{"choices":[{"delta":{"content":"Updated."}}]}"""),
            events("""{"forget":"Likes oolong tea"}""", """{"choices":[{"delta":{"content":"Forgotten."}}]}"""))
        assertEquals("Noted.", turn(vm, "I like green tea").text)
        until { Memory.facts.value == listOf("Likes green tea") && factsIn("mem@example.com").contains("Likes green tea") }
        until { doc("aiMemory/mem@example.com")?.optJSONObject("profile")?.toString()?.contains("## Interests") == true }
        assertEquals("## Interests\n- tea", Memory.profile.value)
        // Memory rides in the next turn's system prompt.
        turn(vm, "Actually oolong")
        assertTrue(CoreKit.lastSystem().contains("<memory_file>\n## Interests\n- tea\n</memory_file>"))
        until { Memory.facts.value == listOf("Likes oolong tea") && factsIn("mem@example.com").contains("oolong") }
        turn(vm, "Forget that")
        until { Memory.facts.value.isEmpty() && !factsIn("mem@example.com").contains("oolong") }
    }

    @Test
    fun usageAndCodes() {
        // While signed out, refresh leaves usage null, and redeem returns a sentence meant for the
        // user.
        runBlocking { Codes.refresh() }
        assertNull(Codes.usage.value)
        assertEquals("Sign in to redeem a code.", runBlocking { Codes.redeem("MORE") })
        signIn("codes@example.com")
        runBlocking { Codes.refresh() }
        // Usage is compared by value: zero used, a 50000 limit and the free plan for a new
        // account.
        assertEquals(Codes.Usage(0, 50000, "free"), Codes.usage.value)
        assertEquals("That code isn't valid.", runBlocking { Codes.redeem("MORE") })
        // Registers MORE with the stub; until now the same code was unknown.
        StubServer.post("/stub/codes", """{"code":"MORE","limit":90000,"plan":"plus"}""")
        // A null result means success. The spaces around the code are removed, since the stub only
        // knows MORE.
        assertNull(runBlocking { Codes.redeem(" MORE ") })
        assertEquals(Codes.Usage(0, 90000, "plus"), Codes.usage.value)
        // A second redemption of the same code gets its own refusal message.
        assertEquals("You already used that code.", runBlocking { Codes.redeem("MORE") })
    }
}
