/*
 * Exercises what can be done with a finished answer on the chat screen, using the rule and helpers
 * from ChatScreenBase. Each test queues a reply on StubServer and calls ask, which waits until
 * sending stops, so every action applies to a finished answer. Each effect is checked where it
 * lands: StubServer's feedback, share and request lists, the started activity's intents, the
 * clipboard, toasts, the TextToSpeech shadow, content resolver inserts and the view model's chat.
 * Steps build on each other, so counts such as feedback size and request count add up over a test.
 */
package dev.zenbeno.epicai.ui

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.provider.MediaStore
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import dev.zenbeno.epicai.Shares
import dev.zenbeno.epicai.Speaker
import dev.zenbeno.epicai.StubServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** What can be done with an answer: rate it, share its turn, copy it, and its menu. */
@RunWith(RobolectricTestRunner::class)
class AnswerActionsTest : ChatScreenBase() {
    /**
     * Reads StubServer's recorded feedback and keeps each entry's "message" in array order, so
     * index 1 is the second rating sent; an empty array gives an empty list.
     */
    private fun feedback(): List<String> = JSONArray(StubServer.get("/stub/feedback")).let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("message") } }

    /**
     * Takes the last node described "More" in the semantics tree, so with two answers on screen
     * the menu opened belongs to the later one in that order.
     */
    private fun menu(item: String) {
        rule.onAllNodesWithContentDescription("More").onLast().performClick()
        click(item)
    }

    @Test
    fun rateShareAndCopy() {
        StubServer.queueReplies("Boil it for nine minutes.")
        val answer = ask("How do I boil an egg?")
        tap("Good answer")
        // The rating is set on the same Msg object that ask returned, and it is already set when
        // tap returns; the server post is not, hence the until below.
        assertEquals(1, answer.rating)
        until("thumbs up sent") { feedback() == listOf("👍 Helpful answer") }
        // A thumbs-down asks what went wrong and sends that.
        tap("Bad answer")
        assertEquals(-1, answer.rating)
        // The reason field is the only editable node inside a dialog, which keeps it apart from
        // the composer's field.
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("Too short")
        click("Send")
        // Wait on the count first so that index 1 exists; the reason follows a colon, as in "👎
        // Unhelpful answer: Too short".
        until("thumbs down sent") { feedback().size == 2 }
        assertEquals("👎 Unhelpful answer: Too short", feedback()[1])

        // Share: the question with its answer, as a link in the share sheet.
        tap("Share")
        click("Share link")
        until("shared") { JSONObject(StubServer.get("/stub/shares")).length() == 1 }
        val shares = JSONObject(StubServer.get("/stub/shares"))
        // Shares are keyed by share id and exactly one exists, so the first key is that share.
        val id = shares.keys().next()
        assertEquals(listOf("How do I boil an egg?", "Boil it for nine minutes."),
            shares.getJSONObject(id).getJSONArray("messages").let { m -> (0 until m.length()).map { m.getJSONObject(it).getString("text") } })
        // The next started activity is the chooser; its EXTRA_INTENT carries the send intent whose
        // text is Shares.BASE followed by the share id.
        @Suppress("DEPRECATION")
        val sent = shadowOf(rule.activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Shares.BASE + id, sent.getStringExtra(Intent.EXTRA_TEXT))

        // Copy acts at once, so the clipboard and toast are checked without waiting.
        tap("Copy")
        val clip = (rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("Boil it for nine minutes.", clip.getItemAt(0).text.toString())
        assertEquals("Copied", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun menuItems() {
        // One status event, one content delta with a markdown heading, and usage with out 3;
        // "Output 3 tokens" and "Used: Searching the web…" in the details dialog come from these.
        StubServer.queueEvents(events(
            """{"status":"Searching the web…"}""",
            """{"choices":[{"delta":{"content":"## Trip plan\nDay one: Rome."}}]}""",
            """{"usage":{"in":40,"out":3,"exact":true}}"""))
        ask("Plan a trip")
        menu("Read aloud")
        // Speaker's TextToSpeech sits in a private field named "tts", read here by reflection.
        val tts = Speaker::class.java.getDeclaredField("tts").apply { isAccessible = true }.get(Speaker) as TextToSpeech
        val voice = shadowOf(tts)
        // If nothing has been spoken yet, reporting a successful init must make the text speak;
        // the expected text has the "## " marks dropped and the newline turned into a space.
        if (voice.lastSpokenText == null) voice.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("Trip plan Day one: Rome.", voice.lastSpokenText)

        menu("Draft in email")
        val mail = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("Trip plan", mail.getStringExtra(Intent.EXTRA_SUBJECT))

        // Export writes the answer to Downloads under its first line.
        menu("Export as document")
        until("saved") { ShadowToast.getTextOfLatestToast() == "Saved “Trip plan.md” to Downloads" }
        val saved = shadowOf(rule.activity.contentResolver).insertStatements.last()
        assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI, saved.uri)
        assertEquals("Trip plan.md", saved.contentValues.getAsString(MediaStore.Downloads.DISPLAY_NAME))

        menu("See response details")
        rule.onNodeWithText("Output 3 tokens", substring = true).assertExists()
        rule.onNodeWithText("Used: Searching the web…", substring = true).assertExists()
        click("Close")

        menu("Double-check response")
        // Double-check adds a user prompt and its answer, so the list grows from 2 to 4 messages:
        // index 2 is the prompt and index 3 its answer.
        until("double-checked") { !vm.sending && vm.chat.messages.size == 4 }
        assertTrue(vm.chat.messages[2].text.startsWith("Double-check your previous answer"))
        // Try again asks the last question again in place of its answer.
        val last = vm.chat.messages[3]
        menu("Try again")
        // The size stays 4, so identity (!==) is what shows that slot 3 now holds a new answer;
        // the request count of 3 is the first ask, the double-check and this retry.
        until("asked again") { !vm.sending && vm.chat.messages.size == 4 && vm.chat.messages[3] !== last }
        assertEquals(3, JSONArray(StubServer.get("/stub/requests")).length())

        // The old chat is kept to compare texts, since vm.chat points at the branch afterwards.
        val chat = vm.chat
        menu("Branch in new chat")
        assertEquals("Branch: Plan a trip", vm.chat.title)
        assertEquals(chat.messages.map { it.text }, vm.chat.messages.map { it.text })

        // Report legal issue opens Help as a report about this answer.
        menu("Report legal issue")
        // openSettingsTick counts the times Settings was opened, so 1 means exactly one open in
        // this test.
        assertEquals(1, vm.openSettingsTick)
        rule.onNodeWithText("Report a legal issue").assertExists()
        rule.onNodeWithText("“${vm.chat.messages[3].text}”").assertExists()
    }
}
