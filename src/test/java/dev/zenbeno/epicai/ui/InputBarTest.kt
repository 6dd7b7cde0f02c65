/*
 * Drives the composer of the chat screen through ChatScreenBase: the length cap on the draft, the
 * swap between the mic and Send, and the attach menu. Each picker is answered through
 * Robolectric's activity shadow, which hands back a result for the intent that was started.
 * Attachments are then read in the background until vm.attaching falls to 0. The mic test feeds
 * partial results, an error and a final result to the latest SpeechRecognizer shadow, and checks
 * that the final text is sent as a question. Picking.active must be true while a picker is open
 * and false once its result is delivered.
 */
package dev.zenbeno.epicai.ui

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.speech.SpeechRecognizer
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import dev.zenbeno.epicai.assist.Picking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSpeechRecognizer
import java.io.ByteArrayOutputStream
import java.io.File

/** The composer: its cap and buttons, the "+" menu's pickers, the mic and the Live pill. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class InputBarTest : ChatScreenBase() {
    /**
     * A real 64 by 48 PNG, so the files handed to the pickers decode as images.
     */
    private val png = ByteArrayOutputStream().also { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()

    /**
     * Writes under cacheDir/camera/ and returns a content Uri through FileProvider; the authority
     * has to match a provider the app declares, or getUriForFile throws.
     */
    private fun file(name: String, bytes: ByteArray): Uri {
        val f = File(rule.activity.cacheDir, "camera/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
        return FileProvider.getUriForFile(rule.activity, "dev.zenbeno.epicai.files", f)
    }

    /** Open "+" → [item]; the picker it started, answered with [result]. */
    private fun pick(item: String, action: String, result: (Intent) -> Intent) {
        tap("Attach")
        click(item)
        assertTrue(Picking.active)
        val started = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(action, started.intent.action)
        // The result is delivered for the same intent that was started, which routes it back to
        // the picker's own callback.
        shadowOf(rule.activity).receiveResult(started.intent, Activity.RESULT_OK, result(started.intent))
        assertFalse(Picking.active)
    }

    @Test
    fun capAndButtonsFollowTheDraft() {
        rule.onNodeWithContentDescription("Voice input").assertExists()
        rule.onNodeWithText("Live").assertExists()
        rule.onNodeWithText("Ask epic AI").assertExists()
        field().performTextReplacement("y".repeat(4000))
        rule.waitForIdle()
        // A 4000-character paste is cut to 3800.
        assertEquals(3800, vm.input.length)
        // Any draft text replaces the mic with Send, and clearing it brings the mic back.
        rule.onNodeWithContentDescription("Send").assertExists()
        rule.onNodeWithContentDescription("Voice input").assertDoesNotExist()
        field().performTextClearance()
        rule.waitForIdle()
        rule.onNodeWithContentDescription("Voice input").assertExists()
    }

    @Test
    fun plusMenuCameraPhotosFilesAndLook() {
        tap("Attach")
        listOf("Camera", "Photos", "Files", "Look at my screen").forEach { rule.onNodeWithText(it).assertExists() }
        // The camera writes into the FileProvider uri it was handed.
        pick("Camera", MediaStore.ACTION_IMAGE_CAPTURE) { req ->
            @Suppress("DEPRECATION") val out = req.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
            File(rule.activity.cacheDir, "camera/" + out.lastPathSegment).writeBytes(png)
            Intent()
        }
        pick("Photos", MediaStore.ACTION_PICK_IMAGES) { Intent().setData(file("cat.png", png)) }
        // Files answers through clipData rather than data, with an empty label.
        pick("Files", Intent.ACTION_OPEN_DOCUMENT) {
            Intent().apply { clipData = ClipData.newRawUri("", file("notes.txt", "Buy milk".toByteArray())) }
        }
        // Reading in happens in the background; the wait ends when no read is pending and all
        // three attachments are in.
        until("read in") { vm.attaching == 0 && vm.attachments.size == 3 }
        val names = vm.attachments.map { it.name }
        // The camera photo gets a generated name of the form photo_….jpg, while picked files keep
        // their own names.
        assertTrue(names[0].startsWith("photo_") && names[0].endsWith(".jpg"))
        assertEquals(listOf("cat.png", "notes.txt"), names.drop(1))
        names.forEach { rule.onNodeWithContentDescription("Remove $it").assertExists() }
        tap("Remove cat.png")
        until("removed") { vm.attachments.map { it.name } == listOf(names[0], "notes.txt") }
        rule.onNodeWithContentDescription("Remove cat.png").assertDoesNotExist()

        // Look at my screen gets the chat out of the way first.
        val tick = vm.minimizeTick
        tap("Attach")
        click("Look at my screen")
        until("minimized") { vm.minimizeTick == tick + 1 }
    }

    @Test
    fun micAndLivePill() {
        // Granted first so that tapping the mic starts listening.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        fun heard(text: String) = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) }
        tap("Voice input")
        assertTrue(vm.listening)
        rule.onNodeWithText("Listening…").assertExists()
        val rec = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        // Partial results show in the composer while listening.
        rec.triggerOnPartialResults(heard("what is"))
        rule.waitForIdle()
        rule.onNodeWithText("what is").assertExists()
        // A mic error shows in the composer until the next try.
        rec.triggerOnError(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS)
        rule.waitForIdle()
        rule.onNodeWithText("Allow the microphone in Android settings to talk to me.").assertExists()
        // Tapping the mic again clears the error and starts a new recognizer, so the latest one is
        // fetched again below.
        tap("Voice input")
        rule.onNodeWithText("Allow the microphone in Android settings to talk to me.").assertDoesNotExist()
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard("what is tea"))
        // A final result is sent on its own, leaving the question and its reply.
        until("sent") { !vm.sending && vm.chat.messages.size == 2 }
        assertEquals("what is tea", vm.chat.messages[0].text)

        click("Live")
        assertTrue(vm.live)
        rule.onNodeWithText("End").assertExists()
        click("End")
        assertFalse(vm.live)
        rule.onNodeWithText("End").assertDoesNotExist()
    }
}
