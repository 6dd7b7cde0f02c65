/*
 * Flips the switches on the Screen access, Phone control, Wake word, Voice and other settings
 * pages, checking each value in Store. The Phone control test seeds one run in AgentLog and
 * connects the accessibility service by hand while the app is paused. It then brings the app back,
 * copies the log and clears it. The wake-word test grants microphone permission and saves a key.
 * It then runs the started WakeService itself, where every key is rejected, and sees the refusal
 * on the page.
 */
package dev.zenbeno.epicai.ui

import android.Manifest
import android.accessibilityservice.AccessibilityService
import android.content.ClipboardManager
import android.provider.Settings
import androidx.lifecycle.Lifecycle
import dev.zenbeno.epicai.App
import dev.zenbeno.epicai.Store
import dev.zenbeno.epicai.assist.WakeService
import dev.zenbeno.epicai.control.AgentLog
import dev.zenbeno.epicai.control.EpicAccessibilityService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SettingsSwitchesTest : SettingsPageTest() {

    @Test
    fun screenAccessModesPersist() {
        page("Screen access")
        // Each mode is checked right after its own tap, so every choice must be saved at once.
        for ((label, mode) in listOf("Ask first" to "ask", "Off" to "off", "Always" to "always", "Smart" to "smart")) {
            click(label)
            assertEquals(mode, Store.screenMode)
        }
    }

    @Test
    fun phoneControlShowsTheServiceSwitchesAndLog() {
        val ctx = App.instance
        // Records one finished run so that Copy log has an entry to copy and Clear log has
        // something to remove.
        AgentLog.run(ctx, AgentLog.RunStats(), "finished", true, 1000)
        page("Phone control")
        shown("Off. Needed to read other apps")
        click("Turn on")
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(rule.activity).nextStartedActivity.action)
        // turned on in Android's settings: the page reads it again when the app comes back
        val svc = Robolectric.setupService(EpicAccessibilityService::class.java)
        // onServiceConnected is protected, so it is invoked by reflection, as Android would when
        // the service is turned on. Stepping the activity back to RESUMED then makes the page read
        // the state again.
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(svc)
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        shown("On. epic AI can read the screen")
        // The service is destroyed again so it does not stay connected for later tests.
        svc.onDestroy()

        click("Let epic AI do things for me")
        // Both switches start on, so one tap each turns them off.
        assertFalse(Store.controlEnabled)
        click("Ask before risky taps")
        assertFalse(Store.confirmRisky)

        click("Copy log")
        val clip = ctx.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip, clip.startsWith(AgentLog.summary(ctx)) && clip.contains("\"t\":\"r\""))
        click("Clear log")
        assertEquals("", AgentLog.raw(ctx))
        shown("No phone-control tasks recorded yet.")
    }

    @Test
    fun wakeWordSwitchAndKeyStartTheServiceAndShowItsRefusal() {
        shadowOf(App.instance).grantPermissions(Manifest.permission.RECORD_AUDIO)
        page("Wake word")
        click("Listen for the wake word")
        assertTrue(Store.wakeWord)
        type("Picovoice access key", "my-key")
        click("Save key")
        assertEquals("my-key", Store.picovoiceKey)
        val started = shadowOf(App.instance).nextStartedService
        assertEquals(WakeService::class.java.name, started.component!!.className)
        // Porcupine's stand-in refuses every key: the service stops and the page says why.
        Robolectric.buildService(WakeService::class.java, started).create().startCommand(0, 1)
        shown("The wake word stopped")

        click("Listen for the wake word")
        assertFalse(Store.wakeWord)
    }

    @Test
    fun voiceAndTheOtherSwitchesPersist() {
        page("Voice")
        click("Read answers aloud")
        click("Listen straight away")
        assertTrue(Store.speakReplies && Store.assistListens)
        back()
        click("Vibrations")
        click("Answer notifications")
        click("Inline charts and diagrams (beta)")
        // These three switches start on, while the two voice switches start off, so one tap each
        // flips them the way the asserts expect.
        assertFalse(Store.haptics || Store.notifyReplies || Store.inlineViz)
        click("Account")
        click("AI features")
        click("Google")
        assertTrue(Store.aiFeatures && Store.googleConnected)
    }
}
