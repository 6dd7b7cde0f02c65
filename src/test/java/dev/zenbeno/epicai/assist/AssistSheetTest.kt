/*
 * Drives AssistActivity through Compose and Robolectric as the system opens it: from a voice
 * interaction session carrying screen content, from a plain intent, and with the listen extras.
 * The tests cover sending by typing and by hint chips, opening earlier chats, attaching through
 * the picker, live mode, closing the sheet, and when it starts listening. The main looper is
 * paused, so settle and until move the Compose clock and the looper by hand. setUp resets shared
 * objects such as Store, Picking, AssistBridge and ChatRepo, which outlive each test.
 */
package dev.zenbeno.epicai.assist

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.assist.AssistStructure
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.service.voice.VoiceInteractionSession
import android.widget.TextView
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import dev.zenbeno.epicai.Chat
import dev.zenbeno.epicai.ChatRepo
import dev.zenbeno.epicai.Consent
import dev.zenbeno.epicai.Msg
import dev.zenbeno.epicai.R
import dev.zenbeno.epicai.Store
import dev.zenbeno.epicai.StubServer
import dev.zenbeno.epicai.control.AssistBridge
import dev.zenbeno.epicai.control.EpicAccessibilityService
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

/** The assistant sheet as the system opens it: AssistActivity with its own view model. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class AssistSheetTest {
    /**
     * Started in the constructor so epicai.server is set before anything is launched.
     */
    init { StubServer.start() }

    /**
     * An empty rule: each test launches AssistActivity itself through open, with the intent it
     * needs.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private var sheet: ActivityScenario<AssistActivity>? = null
    private lateinit var act: AssistActivity
    /**
     * vm reads act each time, so it follows whichever sheet open launched last.
     */
    private val vm get() = act.vm
    private var a11y: ServiceController<EpicAccessibilityService>? = null

    @Before fun setUp() {
        StubServer.reset()
        // The terms are agreed so sends reach the stub, and listening on open is off unless a test
        // turns it on.
        Consent.agree()
        Store.assistListens = false
        Picking.active = false
        AssistBridge.reset()
        ChatRepo.chats.value = emptyList()
        // The microphone permission is granted so a sheet asked to listen can start.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    @After fun tearDown() {
        // a11y is only set by the test that connects the accessibility service, and it is
        // destroyed before the sheet closes.
        a11y?.destroy()
        sheet?.close()
    }

    private fun open(intent: Intent = Intent(app, AssistActivity::class.java)) {
        // Closes any earlier sheet, so a test can open several in a row.
        sheet?.close()
        sheet = ActivityScenario.launch<AssistActivity>(intent).onActivity { act = it }
        // 100 ms lets the first frames and launch effects run.
        settle(100)
    }

    private fun settle(ms: Long) {
        // The Compose clock and the looper advance by the same time, so animations and posted
        // tasks both move forward.
        rule.mainClock.advanceTimeBy(ms)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        rule.waitForIdle()
    }

    /** Idles the paused main looper until [cond] holds. */
    private fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "condition not met in 10 s" }
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
        // A last waitForIdle so the UI matches the state the condition saw.
        rule.waitForIdle()
    }

    /** The user message the sheet sent, once its reply has come. */
    private fun sent(): String {
        // Two or more messages with sending false means the reply has finished.
        until { vm.chat.messages.size >= 2 && !vm.sending }
        return vm.chat.messages.first { it.role == "user" }.text
    }

    private fun finishing(): Boolean {
        // Finishing can follow after a delay, so the looper runs 400 ms before isFinishing is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        return act.isFinishing
    }

    @Test fun assistRequestOpensTheSheetAndExplainThisAnswersFromTheScreen() {
        // A real activity with text on screen, for the assist structure to read.
        val shown = Robolectric.buildActivity(Activity::class.java).setup().get()
        shown.setContentView(TextView(shown).apply { text = "Platform 4, the 8:15 to Leeds" })
        shadowOf(Looper.getMainLooper()).idle()
        // The session is built as the system would build it, from the service's onNewSession.
        val session = Robolectric.buildService(EpicSessionService::class.java).create().get()
            .onNewSession(null) as EpicSession
        shadowOf(session).create()
        // The focused activity's part of the request, as Android 10+ hands it over.
        val id = VoiceInteractionSession.ActivityId::class.java.declaredConstructors.first { it.parameterCount == 2 }
            .apply { isAccessible = true }.newInstance(1, null)
        fun state(s: AssistStructure?) = VoiceInteractionSession.AssistState::class.java.declaredConstructors.first { it.parameterCount == 6 }
            .apply { isAccessible = true }.newInstance(id, null, s, null, 0, 1) as VoiceInteractionSession.AssistState
        // Where the screen may not be read the request comes empty, and the sheet still opens.
        session.onHandleAssist(state(null))
        // Even with a null structure the session starts the sheet once.
        assertEquals(1, shadowOf(session).assistantActivityIntents.size)
        session.onHandleAssist(state(AssistStructure(shown, false, 0)))
        session.onHandleScreenshot(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
        // The screen text and the screenshot both end up in AssistBridge.data for the sheet to
        // use.
        assertTrue(AssistBridge.data!!.text.contains("Platform 4, the 8:15 to Leeds"))
        assertEquals(8, AssistBridge.data!!.shot!!.width)
        val intent = shadowOf(session).lastAssistantActivityIntent!!
        // The session's intent carries EXTRA_FROM_SESSION, and the sheet is opened with that same
        // intent.
        assertTrue(intent.getBooleanExtra(AssistActivity.EXTRA_FROM_SESSION, false))

        open(intent)
        rule.onNodeWithText(app.getString(R.string.example_explain)).performClick()
        assertEquals(app.getString(R.string.prompt_explain), sent())
        // The stub's reply says whether the system prompt held a screen block, and the request log
        // shows the screen text was sent.
        assertTrue(vm.chat.messages.last().text, vm.chat.messages.last().text.contains("the system prompt held a screen block"))
        assertTrue(StubServer.get("/stub/requests").contains("Platform 4, the 8:15 to Leeds"))
    }

    @Test fun typedTextIsWhatIsSent() {
        open()
        rule.onNode(hasSetTextAction()).performTextInput("What rhymes with orange?")
        rule.onNodeWithContentDescription("Send").performClick()
        assertEquals("What rhymes with orange?", sent())
        assertTrue(vm.chat.messages.last().text.startsWith("You said: \"What rhymes with orange?\""))
    }

    @Test fun hintChipsSendTheirPromptsAndNewChatBringsThemBack() {
        open()
        rule.onNodeWithText(app.getString(R.string.example_web)).performClick()
        assertEquals(app.getString(R.string.prompt_web), sent())
        // New chat empties the current chat, so the hint chips show again.
        rule.onNodeWithContentDescription(app.getString(R.string.new_chat)).performClick()
        rule.waitForIdle()
        assertTrue(vm.chat.messages.isEmpty())
        rule.onNodeWithText(app.getString(R.string.example_explain)).performClick()
        assertEquals(app.getString(R.string.prompt_explain), sent())
    }

    @Test fun lastChatAndTheHistoryPanelOpenEarlierChats() {
        // Each chat is saved with a user and an assistant message. The one saved second is taken
        // as the most recent.
        fun chat(title: String) = Chat.create().also {
            it.title = title
            it.messages.add(Msg("user", title)); it.messages.add(Msg("assistant", "Sure."))
            ChatRepo.save(it)
        }
        val older = chat("Trip to Leeds")
        val last = chat("Pasta for four")
        open()
        // The hint chip names the most recent chat and opens it.
        rule.onNodeWithText("Pasta for four").performClick()
        rule.waitForIdle()
        assertEquals(last.id, vm.chat.id)
        // The history toggle lists the others; a row opens its chat and closes the panel.
        rule.onNodeWithContentDescription(app.getString(R.string.previous_chats)).performClick()
        rule.onNodeWithText("Trip to Leeds").performClick()
        rule.waitForIdle()
        assertEquals(older.id, vm.chat.id)
        // No node shows the newer chat's title any more, so the history panel has closed.
        rule.onAllNodesWithText("Pasta for four").assertCountEquals(0)
    }

    @Test fun attachmentsGoInTheCompactBarAndThePickerKeepsTheSheetOpen() {
        open()
        rule.onNodeWithContentDescription("Attach").performClick()
        rule.onNodeWithText("Files").performClick()
        // Picking.active is set while the system picker is in front.
        assertTrue(Picking.active)
        // The picker covers the sheet: it stays, and takes what was picked.
        sheet!!.moveToState(Lifecycle.State.CREATED)
        assertFalse(act.isFinishing)
        sheet!!.moveToState(Lifecycle.State.RESUMED)
        val notes = File(app.cacheDir, "notes.txt").apply { writeText("buy milk") }
        // The picker was started for a result, and receiveResult hands back a file URI as a real
        // picker would.
        val ask = shadowOf(act).nextStartedActivityForResult.intent
        shadowOf(act).receiveResult(ask, Activity.RESULT_OK, Intent().setData(Uri.fromFile(notes)))
        until { vm.attachments.size == 1 }
        // Receiving the result clears the picking flag.
        assertFalse(Picking.active)
        rule.onNodeWithText("notes.txt", substring = true).assertExists()
        // Leaving the foreground otherwise closes it.
        sheet!!.moveToState(Lifecycle.State.CREATED)
        // With the flag clear, going to CREATED finishes the sheet.
        assertTrue(act.isFinishing)
    }

    @Test fun liveModeTakesTheWholeScreen() {
        open()
        rule.onNodeWithText("Live").performClick()
        rule.waitForIdle()
        assertTrue(vm.live)
        rule.onNodeWithText("End").assertExists()
        // In live mode End is shown and the hint chips are gone.
        rule.onNodeWithText(app.getString(R.string.example_web)).assertDoesNotExist()
    }

    @Test fun tappingOutsideOrAPhoneTaskClosesTheSheet() {
        open()
        // The tap near the top-left corner lands outside the sheet.
        rule.onRoot().performTouchInput { click(Offset(20f, 20f)) }
        assertTrue(finishing())

        open()
        // Phone control is on: the accessibility service is connected.
        a11y = Robolectric.buildService(EpicAccessibilityService::class.java).create().also {
            // onServiceConnected is protected, so it is called through reflection to connect the
            // service.
            EpicAccessibilityService::class.java.getDeclaredMethod("onServiceConnected")
                .apply { isAccessible = true }.invoke(it.get())
        }
        rule.onNode(hasSetTextAction()).performTextInput("open the settings app")
        rule.onNodeWithContentDescription("Send").performClick()
        // minimizeTick rising above zero shows that the phone task asked the sheet to get out of
        // the way.
        until { vm.minimizeTick > 0 }
        assertTrue(finishing())
        // Stops the running task so it does not carry on into teardown.
        vm.stop()
    }

    @Test fun theSheetListensWhenAskedToOrWhenTheWakeWordOpenedIt() {
        fun listensAfterOpening(intent: Intent): Boolean {
            open(intent)
            // 500 ms gives a listen request made on open time to take effect.
            settle(500)
            return vm.listening
        }
        val plain = Intent(app, AssistActivity::class.java)
        assertFalse(listensAfterOpening(plain))
        // Intent(plain) copies the plain intent, so the extra does not end up on it.
        assertTrue(listensAfterOpening(Intent(plain).putExtra(AssistActivity.EXTRA_LISTEN, true)))
        Store.assistListens = true
        // With the setting on, even a plain open starts listening.
        assertTrue(listensAfterOpening(plain))
    }
}
