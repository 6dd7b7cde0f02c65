/*
 * Exercises the Help, Updates and About pages against the stub server, reading each submitted
 * report back from /stub/feedback to check its kind, message, version or log. The feedback test
 * makes the server fail once through /stub/fail and then succeed, so both the error text and the
 * mail fallback are seen. The crash test seeds a crash file and recreates the activity so the
 * report dialog appears. The legal test opens the page through openAt with a preset quote, and the
 * update test raises the served versionCode to get an update offered.
 */
package dev.zenbeno.epicai.ui

import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import dev.zenbeno.epicai.App
import dev.zenbeno.epicai.Feedback
import dev.zenbeno.epicai.StubServer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SettingsHelpTest : SettingsPageTest() {

    @Test
    fun feedbackReachesTheStandInAndAnEmptyMessageIsRefused() {
        page("Help")
        click("Send")
        shown("Write a few words first.")
        // An empty message never reaches the server, so no report is stored.
        assertEquals(0, feedback().length())

        click("Idea")
        type("Message", "A dark mode, please")
        // the server refusing: its reason, and the same report by mail instead
        StubServer.post("/stub/fail", """{"path":"/feedback-worker.example","code":503,"body":{"error":"Down for a moment."}}""")
        click("Send")
        shown("Down for a moment.")
        click("Email it instead")
        @Suppress("DEPRECATION")
        val mail = shadowOf(rule.activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("mailto:", mail.data.toString())
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("A dark mode, please"))

        click("Send")
        shown("Sent. Thank you, it really helps.")
        val got = feedback().getJSONObject(0)
        assertEquals("idea", got.getString("kind"))
        assertEquals("A dark mode, please", got.getString("message"))
        assertEquals("1.0.38 (418840)", got.getString("version"))
    }

    @Test
    fun crashReportFromTheDialogIsSentAndThenCleared() {
        // The crash file goes in filesDir before recreate, so the new activity finds it and shows
        // the report dialog.
        File(App.instance.filesDir, "last_crash.txt").writeText("java.lang.IllegalStateException: boom")
        rule.activityRule.scenario.recreate()
        rule.waitForIdle()
        rule.onNodeWithText("Send report").performClick()
        rule.waitForIdle()
        shown("Crash report attached")
        click("Send")
        shown("Sent.")
        val got = feedback().getJSONObject(0)
        assertEquals("bug", got.getString("kind"))
        assertTrue(got.getString("log").contains("boom"))
        // Sending the report removes the pending crash.
        assertNull(Feedback.pendingCrash())
    }

    @Test
    fun legalReportQuotesTheAnswer() {
        // The text after legal: is the answer being reported. It is quoted in the message, and the
        // preset is cleared once used.
        openAt("feedback", "legal:The moon is made of cheese.")
        shown("Report a legal issue")
        shown("The moon is made of cheese.")
        type("Message", "This copies a book.")
        click("Send")
        shown("Sent.")
        val got = feedback().getJSONObject(0)
        assertEquals("legal", got.getString("kind"))
        assertTrue(got.getString("message").let { it.startsWith("This copies a book.") && it.contains("\"The moon is made of cheese.\"") })
        assertNull(SettingsNav.preset)
    }

    @Test
    fun updatesUpToDateThenOfferedAndAboutOpensTheLegalPages() {
        page("Updates")
        click("Check for updates")
        shown("You're up to date.")
        // A versionCode of 418841 is one above the 418840 that the About page shows for the app,
        // so the same check now offers the update.
        StubServer.post("/stub/update", """{"versionCode":418841,"versionName":"1.0.39"}""")
        click("Check for updates")
        shown("Version 1.0.39 is available.")
        rule.onNodeWithText("Download and install").assertExists()

        back()
        click("About and legal")
        shown("Version 1.0.38 (418840)")
        for ((label, url) in listOf("Terms of Service" to "https://app.example/terms", "Privacy Policy" to "https://app.example/privacy")) {
            click(label)
            assertEquals(url, shadowOf(rule.activity).nextStartedActivity.data.toString())
        }
    }
}
