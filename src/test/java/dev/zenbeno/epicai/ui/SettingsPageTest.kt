package dev.zenbeno.epicai.ui

import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import dev.zenbeno.epicai.Auth
import dev.zenbeno.epicai.ChatViewModel
import dev.zenbeno.epicai.Consent
import dev.zenbeno.epicai.Http
import dev.zenbeno.epicai.MainActivity
import dev.zenbeno.epicai.Store
import dev.zenbeno.epicai.StubServer
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** What the settings tests share: MainActivity with the terms agreed, the stand-in, and the ways a
 *  person reaches a page. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
abstract class SettingsPageTest {
    /**
     * The init block runs when the test instance is built, before the rule launches MainActivity,
     * so the server is already up.
     */
    init { StubServer.start() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, not a stored value: each use looks up the current activity's ChatViewModel.
     */
    val vm get() = ViewModelProvider(rule.activity)[ChatViewModel::class.java]

    @Before
    fun agree() {
        // Order matters: stub data cleared, signed out, terms agreed, then idle so each test
        // starts at the chat.
        StubServer.reset()
        Auth.signOut()
        Consent.agree()
        rule.waitForIdle()
    }

    /**
     * Polls up to 300 times with 20 ms sleeps, about 6 s plus idle waits, before failing with the
     * label.
     */
    fun until(what: String, cond: () -> Boolean) {
        repeat(300) {
            rule.waitForIdle()
            if (cond()) return
            Thread.sleep(20)
        }
        fail("timed out: $what")
    }

    /** The gear, then the page's row in the list. */
    fun page(title: String) {
        rule.onNodeWithContentDescription("Settings").performClick()
        rule.waitForIdle()
        click(title)
    }

    /** Settings opened at a page as the drawer and the answer menu open it. */
    fun openAt(start: String, preset: String? = null) {
        SettingsNav.start = start
        SettingsNav.preset = preset
        // start and preset are set before the tick changes, so they are in place when settings
        // opens.
        vm.openSettingsTick++
        rule.waitForIdle()
    }

    fun back() {
        rule.onNodeWithContentDescription("Back").performClick()
        rule.waitForIdle()
    }

    fun click(text: String) {
        // Scroll first: rows below the 800dp screen set in @Config cannot be clicked otherwise.
        rule.onNodeWithText(text).performScrollTo().performClick()
        rule.waitForIdle()
    }

    fun type(label: String, text: String) {
        rule.onNode(hasSetTextAction() and hasText(label)).performScrollTo().performTextReplacement(text)
        rule.waitForIdle()
    }

    /**
     * A substring match, so text inside a longer label or paragraph counts.
     */
    fun has(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    fun shown(text: String) = until("shown: $text") { has(text) }

    fun feedback() = JSONArray(StubServer.get("/stub/feedback"))

    /** Where the stand-in's sign-in page sends the browser back to: the epicai://auth link. */
    fun redirect(url: String): String = (URL(url).openConnection() as HttpURLConnection)
        .run { instanceFollowRedirects = false; getHeaderField("Location") }

    /** A quick sign-in for the pages that need one (the Account test goes the person's way). */
    fun signIn(email: String) {
        // Set to the same "st" passed as state in the URL below.
        Store.pendingState = "st"
        val back = redirect(Http.route("https://site.example/app-auth.html?state=st&email=$email"))
        runBlocking { Auth.complete(Uri.parse(back)) }
        rule.waitForIdle()
    }
}
