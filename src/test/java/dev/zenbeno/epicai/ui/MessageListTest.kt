package dev.zenbeno.epicai.ui

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeUp
import androidx.lifecycle.ViewModelProvider
import dev.zenbeno.epicai.ChatViewModel
import dev.zenbeno.epicai.Consent
import dev.zenbeno.epicai.MainActivity
import dev.zenbeno.epicai.Msg
import dev.zenbeno.epicai.StubServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The chat screen through MainActivity against the stand-in relay: what the chat tests share. Only
 * the height is set: a width above 320dp makes a dialog with a text field never idle (Robolectric
 * issue 8460).
 */
@Config(qualifiers = "h800dp")
abstract class ChatScreenBase {
    /**
     * The stub starts at construction, before the rule launches MainActivity.
     */
    init { StubServer.start() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Looked up on every access instead of cached, so it always comes from the current
     * rule.activity.
     */
    val vm get() = ViewModelProvider(rule.activity)[ChatViewModel::class.java]

    @Before
    fun agree() {
        // Each test starts from a reset stub, with queued replies, failures and limits cleared
        // before consent.
        StubServer.reset()
        Consent.agree()
        rule.waitForIdle()
    }

    fun until(what: String, cond: () -> Boolean) {
        // 500 tries with 20 ms sleeps is about 10 s of waiting plus idle time, then the test fails
        // with the label.
        repeat(500) {
            rule.waitForIdle()
            if (cond()) return
            Thread.sleep(20)
        }
        fail("timed out: $what")
    }

    /**
     * Matches substrings and never fails; it is true when any node contains the text.
     */
    fun shows(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /**
     * onNode needs exactly one match, so the screen must show a single editable field.
     */
    fun field() = rule.onNode(hasSetTextAction())

    fun tap(desc: String) { rule.onNodeWithContentDescription(desc).performClick(); rule.waitForIdle() }

    fun click(text: String) { rule.onNodeWithText(text).performClick(); rule.waitForIdle() }

    /** Type [text], send it and wait for the reply to finish; the reply. */
    fun ask(text: String): Msg {
        field().performTextInput(text)
        tap("Send")
        // Once sending is over, the last message is the finished reply.
        until("reply") { !vm.sending }
        return vm.chat.messages.last()
    }

    fun events(vararg e: String) = JSONArray(e.map { JSONObject(it) })
}

@RunWith(RobolectricTestRunner::class)
class MessageListTest : ChatScreenBase() {
    @Test
    fun typeSendStreamWithReasoningAndStatusThenStop() {
        // Slows the stub by 1000 ms, so the status, the folded reasoning and Stop stay up long
        // enough to be seen.
        StubServer.post("/stub/delay", """{"ms":1000}""")
        StubServer.queueEvents(events(
            """{"choices":[{"delta":{"reasoning_content":"They want tea facts."}}]}""",
            """{"status":"Searching the web…"}""",
            """{"choices":[{"delta":{"content":"Tea is "}}]}""",
            """{"choices":[{"delta":{"content":"great."}}]}"""))
        field().performTextInput("Tell me about tea")
        tap("Send")
        // Send clears the draft at once, before any reply arrives.
        assertEquals("", vm.input)
        // (the drawer lists the chat under the same words; the bubble is the one that isn't a button)
        rule.onNode(hasText("Tell me about tea") and !hasClickAction()).assertExists()
        // While it streams: the status, the folded reasoning and Stop instead of Send.
        until("status") { shows("Searching the web…") }
        rule.onNodeWithText("Reasoning…").assertExists()
        rule.onNodeWithContentDescription("Stop").assertExists()
        until("answer") { !vm.sending }
        rule.onNodeWithText("Tea is great.").assertExists()
        assertFalse(shows("Searching the web…"))
        tap("Show reasoning")
        rule.onNodeWithText("They want tea facts.").assertExists()

        // Stop keeps what had arrived and gives the mic back.
        StubServer.queueReplies((1..40).joinToString(" ") { "word$it" })
        field().performTextInput("Count for me")
        tap("Send")
        // The reply message is already in the chat right after Send and fills in as it streams, so
        // it can be watched.
        val reply = vm.chat.messages.last()
        until("first words") { reply.text.startsWith("word1") }
        tap("Stop")
        until("stopped") { !vm.sending }
        // Stopping keeps the partial text, and the stream never reaches the last of the 40 words.
        assertFalse(reply.text.contains("word40"))
        rule.onNodeWithContentDescription("Voice input").assertExists()
    }

    @Test
    fun listFollowsEachNewReplyUntilDraggedAway() {
        fun reply(i: Int) = rule.onNodeWithText("You said: \"Question $i\"", substring = true)
        fun seen() = (1..8).filter { i -> runCatching { reply(i).assertIsDisplayed() }.isSuccess }
        // Ten questions are asked in this test.
        StubServer.post("/stub/usage", """{"limit":20}""")  // more than the 5 free messages
        for (i in 1..8) {
            ask("Question $i")
            reply(i).assertIsDisplayed()
        }
        // Dragged away from the newest, the next reply stays below and the list stays put.
        val id = rule.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText("Question 8"))).fetchSemanticsNode().id
        val list = rule.onNode(SemanticsMatcher("the message list") { it.id == id })
        list.performTouchInput { swipeDown() }
        rule.waitForIdle()
        val before = seen()
        ask("Question 9")
        reply(9).assertIsNotDisplayed()
        assertEquals(before, seen())
        // Back at the newest end, it follows again.
        repeat(4) { list.performTouchInput { swipeUp() } }
        ask("Question 10")
        reply(10).assertIsDisplayed()
    }

    @Test
    fun allowScreenOnceAndCarryOn() {
        val prompt = "What's on this page?"
        val card = Msg("assistant", "To answer that I'd need to look at your screen. Allow it just this once?").apply { askScreen = prompt }
        vm.chat.messages.addAll(listOf(Msg("user", prompt), card))
        rule.waitForIdle()
        // The card asks; its answer has no actions until it is answered.
        rule.onNodeWithContentDescription("Good answer").assertDoesNotExist()
        click("Allow once")
        until("answered") { !vm.sending }
        // Answering clears askScreen, and the chat keeps just the question and one answer.
        assertNull(card.askScreen)
        assertEquals(listOf("user", "assistant"), vm.chat.messages.map { it.role })
        assertEquals(prompt, vm.chat.messages[0].text)
        rule.onNodeWithText("Allow once").assertDoesNotExist()

        // A phone task the person took over carries on from its button.
        val paused = Msg("assistant", "You took over, so I stopped.").apply { resume = "Turn on dark mode" }
        vm.chat.messages.add(paused)
        rule.waitForIdle()
        click("Carry on")
        until("carried on") { !vm.sending }
        assertNull(paused.resume)
        rule.onNodeWithText("Carry on").assertDoesNotExist()
        // Carrying on runs the task again, and here it ends by asking for Phone control.
        assertTrue(vm.chat.messages.last().text.startsWith("I need Phone control to do that."))
    }
}
