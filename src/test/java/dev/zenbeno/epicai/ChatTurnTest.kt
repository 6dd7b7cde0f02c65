package dev.zenbeno.epicai

import dev.zenbeno.epicai.CoreKit.app
import dev.zenbeno.epicai.CoreKit.events
import dev.zenbeno.epicai.CoreKit.lastSystem
import dev.zenbeno.epicai.CoreKit.requests
import dev.zenbeno.epicai.CoreKit.turn
import dev.zenbeno.epicai.CoreKit.until
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** One chat turn through ChatViewModel against the stand-in relay, and what can be done with it. */
@RunWith(RobolectricTestRunner::class)
class ChatTurnTest {
    private lateinit var vm: ChatViewModel

    @Before fun setUp() { CoreKit.fresh(); vm = ChatViewModel(app) }
    @After fun tearDown() = CoreKit.end()

    @Test
    fun replyStreamsReasoningStatusAndText() {
        StubServer.queueEvents(events(
            """{"choices":[{"delta":{"reasoning_content":"They ask about tea."}}]}""",
            """{"status":"Searching the web…"}""",
            """{"choices":[{"delta":{"content":"Tea is "}}]}""",
            """{"choices":[{"delta":{"content":"<think>x</think>great."}}]}""",
            """{"usage":{"in":40,"out":3,"exact":true}}""", """{"meta":{"finish":"stop"}}"""))
        val reply = turn(vm, "  What about tea?  ")
        assertEquals("What about tea?", vm.chat.messages[0].text)
        assertEquals("They ask about tea.", reply.reasoning)
        assertEquals(listOf("Searching the web…"), reply.used.toList())
        assertEquals("Tea is great.", reply.text)
        assertFalse(reply.thinking); assertNull(reply.status); assertFalse(reply.error)
        val gen = reply.extra.getJSONObject("gen")
        assertEquals(3, gen.getInt("outTokens")); assertEquals(40, gen.getInt("inTokens")); assertEquals("stop", gen.getString("finish"))
        assertTrue(reply.extra.has("at"))
        assertEquals("What about tea?", vm.chat.title)
        // Saved: the chat is listed and written where the next start reads it.
        assertSame(vm.chat, ChatRepo.chats.value.first())
        until { app.filesDir.resolve("chats.json").let { it.exists() && it.readText().contains("Tea is great.") } }
        ChatRepo.load()
        assertEquals("Tea is great.", ChatRepo.get(vm.chat.id)!!.messages[1].text)
        // The request carried the system prompt, then the message.
        val sent = requests().getJSONObject(0).getJSONArray("messages")
        assertEquals("system", sent.getJSONObject(0).getString("role"))
        assertEquals("What about tea?", sent.getJSONObject(1).getString("content"))
    }

    @Test
    fun stopRetryBranchAndRate() {
        StubServer.post("/stub/delay", """{"ms":120}""")
        StubServer.queueReplies((1..40).joinToString(" ") { "word$it" })
        vm.send("Count for me")
        val reply = vm.chat.messages.last()
        until { reply.text.startsWith("word1") }
        vm.stop()
        until { !vm.sending }
        assertTrue(reply.text.startsWith("word1") && !reply.text.contains("word40"))
        assertFalse(reply.error)
        StubServer.post("/stub/delay", """{"ms":0}""")
        // Retry drops the reply and asks again with the same words.
        vm.retry()
        until { !vm.sending }
        assertEquals(2, vm.chat.messages.size)
        assertTrue(vm.chat.messages[1].text.startsWith("You said: \"Count for me\""))
        assertEquals(2, requests().length())
        // Rate: a thumbs-up is kept on the message and sent as feedback; the same again clears it.
        val answer = vm.chat.messages[1]
        vm.rate(answer, 1)
        assertEquals(1, answer.extra.getInt("rating"))
        until { JSONArray(StubServer.get("/stub/feedback")).length() == 1 }
        assertEquals("rating", JSONArray(StubServer.get("/stub/feedback")).getJSONObject(0).getString("kind"))
        vm.rate(answer, 1)
        assertEquals(0, answer.rating)
        vm.rate(answer, -1)
        // Branch: the chat up to that message, as a chat of its own.
        val old = vm.chat
        vm.branch(answer)
        assertNotEquals(old.id, vm.chat.id)
        assertEquals("Branch: Count for me", vm.chat.title)
        assertEquals(listOf("Count for me", answer.text), vm.chat.messages.map { it.text })
        assertEquals(-1, vm.chat.messages[1].rating)
        assertEquals(setOf(old.id, vm.chat.id), ChatRepo.chats.value.map { it.id }.toSet())
    }

    @Test
    fun longChatIsSummarised() {
        repeat(15) { i ->
            vm.chat.messages.add(Msg("user", "Question $i about gardening"))
            vm.chat.messages.add(Msg("assistant", "Answer $i about roses"))
        }
        StubServer.queueReplies("They grow roses and ask about gardening.", "Sure.")
        turn(vm, "And tulips?")
        val sent = requests()
        assertTrue(sent.getJSONObject(0).optBoolean("quiet"))
        assertEquals("They grow roses and ask about gardening.", vm.chat.summary)
        assertEquals(31 - 8, vm.chat.summarized)
        assertTrue(lastSystem().contains("[Earlier in this conversation (summarised, so you can carry on): They grow roses"))
        // Only the messages after the cut went in full.
        assertEquals(1 + 8, sent.getJSONObject(1).getJSONArray("messages").length())
    }

    @Test
    fun sixthMessageOfTheDayWithoutAnAccountHitsTheLimit() {
        repeat(5) { assertFalse(turn(vm, "Message ${it + 1}").error) }
        val reply = turn(vm, "Message 6")
        assertTrue(reply.error && reply.limit)
        assertTrue(reply.text, reply.text.startsWith("You've used today's 5 free messages."))
        assertFalse(vm.sending)
        // The refused message is kept, the failed reply isn't stored.
        assertEquals(11, vm.chat.toJson().getJSONArray("messages").length())
    }
}
