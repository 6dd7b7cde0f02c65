package dev.zenbeno.epicai.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import dev.zenbeno.epicai.StubServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProbeTest : ChatScreenBase() {
    @Test
    fun probe() {
        StubServer.queueReplies("Boil it for nine minutes.")
        ask("How do I boil an egg?")
        tap("Share")
        println("PROBE share dialog idle ok")
        click("Cancel")
        rule.onNodeWithContentDescription("Bad answer").performClick()
        rule.mainClock.autoAdvance = false
        try { rule.waitForIdle(); println("PROBE idle without autoAdvance") } catch (e: Throwable) { println("PROBE not idle even without autoAdvance $e") }
        rule.mainClock.advanceTimeBy(5000)
        println("PROBE advanced")
        rule.mainClock.autoAdvance = true
        try { rule.waitForIdle(); println("PROBE idle with autoAdvance") } catch (e: Throwable) { println("PROBE not idle with autoAdvance") }
    }

    @Test
    fun camera() {
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        tap("Attach")
        click("Camera")
        val started = shadowOf(rule.activity).nextStartedActivityForResult
        println("PROBE camera intent ${started.intent}")
        @Suppress("DEPRECATION") val out = started.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        println("PROBE out $out")
        File(rule.activity.cacheDir, "camera/" + out.lastPathSegment).writeBytes(png)
        shadowOf(rule.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent())
        repeat(100) { rule.waitForIdle(); Thread.sleep(30) }
        println("PROBE camera: ${vm.attachments.map { it.name }} attaching=${vm.attaching} err=${vm.attachError}")
        tap("Attach")
        click("Photos")
        val s2 = shadowOf(rule.activity).nextStartedActivityForResult
        println("PROBE photos intent ${s2.intent}")
    }
}
