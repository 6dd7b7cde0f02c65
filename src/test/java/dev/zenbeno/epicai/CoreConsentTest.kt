/*
 * Launches MainActivity before the terms are agreed. It checks that a send adds no message and no
 * request reaches the stub, and that tapping No thanks finishes the activity while consent is
 * still needed.
 */
package dev.zenbeno.epicai

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import dev.zenbeno.epicai.CoreKit.requests
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** First start: nothing leaves the phone before the terms are agreed; declining quits. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CoreConsentTest {
    /**
     * Only the stub is started and reset here. CoreKit.fresh agrees to the terms by default, and
     * this test needs them unagreed.
     */
    init { StubServer.start(); StubServer.reset() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun nothingIsSentBeforeAgreeingAndDecliningQuits() {
        rule.waitForIdle()
        assertTrue(Consent.needed)
        val vm = ViewModelProvider(rule.activity)[ChatViewModel::class.java]
        rule.runOnIdle { vm.send("Hello there") }
        // The sleep gives any background send time to reach the stub, so an empty request log
        // means none was made rather than that it was late.
        Thread.sleep(300)
        rule.waitForIdle()
        assertTrue(vm.chat.messages.isEmpty())
        assertEquals(0, requests().length())
        rule.onNodeWithText("No thanks").performClick()
        rule.waitForIdle()
        assertTrue(rule.activity.isFinishing)
        // Declining records nothing: consent is still needed afterwards.
        assertTrue(Consent.needed)
    }
}
