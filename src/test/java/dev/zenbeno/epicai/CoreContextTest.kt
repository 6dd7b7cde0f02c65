/*
 * Checks what a turn adds to the system prompt besides the chat: text pulled from a linked page,
 * lines recalled from other saved chats, and pictures the server streams back. Each test reads
 * what the app sent through lastSystem, the first message of the last request the stub logged. The
 * stub's replies describe what they received, so both the request and the reply can be asserted.
 */
package dev.zenbeno.epicai

import android.graphics.Bitmap
import android.graphics.Color
import android.util.Base64
import dev.zenbeno.epicai.CoreKit.app
import dev.zenbeno.epicai.CoreKit.events
import dev.zenbeno.epicai.CoreKit.lastSystem
import dev.zenbeno.epicai.CoreKit.turn
import java.io.ByteArrayOutputStream
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** What a turn brings in besides the chat: linked pages, other chats, and pictures drawn for it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CoreContextTest {
    private lateinit var vm: ChatViewModel

    /**
     * A new view model for each test, made after fresh so it sees the reset memory and the agreed
     * terms.
     */
    @Before fun setUp() { CoreKit.fresh(); vm = ChatViewModel(app) }
    @After fun tearDown() = CoreKit.end()

    @Test
    fun linkedPageIsReadIntoTheTurn() {
        // The stub serves this HTML for the URL. The style, the script and the &amp; entity are
        // there to show that markup is dropped and entities are decoded.
        StubServer.post("/stub/pages", """{"https://news.example/otters":"<html><head><style>p{}</style><script>var x=1</script></head><body><h1>Otters</h1><p>Otters hold hands &amp; sleep.</p></body></html>"}""")
        val reply = turn(vm, "What does https://news.example/otters say?")
        val system = lastSystem()
        // The page text follows a header line naming the URL; here the heading and the paragraph
        // land on separate lines.
        assertTrue(system, system.contains("--- https://news.example/otters ---\nOtters\nOtters hold hands & sleep."))
        assertFalse(system.contains("var x"))
        assertTrue(reply.text, reply.text.contains("a link block"))
        // A link that can't be read adds nothing.
        StubServer.post("/stub/fail", """{"path":"/gone.example","code":404}""")
        turn(vm, "And https://gone.example/page?")
        // A failed fetch leaves no header for the URL, not even an empty block.
        assertFalse(lastSystem().contains("https://gone.example"))
    }

    @Test
    fun otherChatsAreRecalledWhileLearningIsOn() {
        // A separate saved chat, not the view model's current one, is the only place the Biscuit
        // facts exist.
        val other = Chat.create().apply {
            title = "Pets"
            messages.add(Msg("user", "My cat Biscuit loves salmon treats"))
            messages.add(Msg("assistant", "Salmon treats are a fine choice for Biscuit."))
        }
        ChatRepo.save(other)
        turn(vm, "Which treats does Biscuit love?")
        // The recalled line quotes the user's earlier message after the words they said.
        assertTrue(lastSystem().contains("they said: My cat Biscuit loves salmon treats"))
        // Not the current chat, and nothing while learning is off.
        Memory.learn.value = false
        turn(vm, "Which treats does Biscuit love again?")
        assertFalse(lastSystem().contains("Biscuit loves salmon"))
        // Called directly with the chat itself as the current one: that chat is left out, so
        // nothing is recalled.
        assertEquals("", Recall.prompt(listOf(other), other.id, "Which treats does Biscuit love?"))
    }

    @Test
    fun drawnPictureIsSavedAndShown() {
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        // Three events: a status, a valid PNG with its size, best flag and prompt, and a second
        // image the test expects to be dropped, since the reply keeps exactly one picture.
        StubServer.queueEvents(events(
            """{"status":"Drawing…"}""",
            """{"image":{"data":"${Base64.encodeToString(png, Base64.NO_WRAP)}","w":48,"h":32,"best":true,"prompt":"a red card"}}""",
            """{"image":{"data":"bm90IGFuIGltYWdl","w":1,"h":1}}"""))
        val reply = turn(vm, "Draw a red card")
        assertEquals("Here you go.", reply.text)
        val pic = reply.pics.single()
        // The id comes from the saved picture because the app assigns it; every other field comes
        // from the event.
        assertEquals(Pic(pic.id, 48, 32, true, "a red card"), pic)
        assertArrayEquals(png, Pics.bytes(pic.id))
        // bitmap scales down to the width asked for but not up: asking for 1024 gives the stored
        // 48, and asking for 24 gives 24.
        assertEquals(48, Pics.bitmap(pic.id, 1024)!!.width)
        assertEquals(24, Pics.bitmap(pic.id, 24)!!.width)
        // Kept with the chat, and told to the model on the next turn.
        assertEquals(pic, Msg.fromJson(reply.toJson()).pics.single())
        turn(vm, "Nice")
        // The escaped quotes match the request as JSON text, where the prompt sits inside a
        // string.
        assertTrue(CoreKit.requests().toString().contains("[you drew 1 picture here: \\\"a red card\\\"]"))
    }
}
