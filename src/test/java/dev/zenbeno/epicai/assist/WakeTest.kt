/*
 * Checks the wake-word path under Robolectric. Wake.start decides from Store.wakeWord and
 * Store.picovoiceKey whether to launch WakeService. The service then runs in the foreground and
 * stops itself when the engine refuses the key. The refusal text left in Wake.error is what
 * WakeWordPage shows. Wake.error and Store are process-wide state, so setUp resets them before
 * each test.
 */
package dev.zenbeno.epicai.assist

import android.app.Application
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import dev.zenbeno.epicai.Store
import dev.zenbeno.epicai.ui.EpicTheme
import dev.zenbeno.epicai.ui.WakeWordPage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The wake word: Wake, its service and the Porcupine stand-in, and what Settings shows. */
@RunWith(RobolectricTestRunner::class)
class WakeTest {
    @get:Rule val rule = createComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * Both values outlive a single test, so resetting them keeps one test's refusal or key from
     * leaking into the next.
     */
    @Before fun setUp() {
        Wake.error = null
        Store.picovoiceKey = ""
    }

    @Test fun wakeWordWithAKeyStartsPorcupineWhichRefusesItAndSettingsSaysWhy() {
        Store.wakeWord = true
        Store.picovoiceKey = "not-a-real-key"
        Wake.start(app)
        val started = shadowOf(app).nextStartedService!!
        assertEquals(WakeService::class.java.name, started.component!!.className)

        // Building the service from the very intent Wake.start sent runs onStartCommand as the
        // system would. The service must post a foreground notification and also stop itself, so
        // both are asserted.
        val service = Robolectric.buildService(WakeService::class.java, started).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertTrue(shadowOf(service).isStoppedBySelf)
        val why = Wake.error!!
        assertTrue(why, why.contains("did not accept the access key"))

        rule.setContent { EpicTheme { WakeWordPage() } }
        rule.onNodeWithText(why).assertExists()
    }

    /**
     * Neither call may launch anything. The first has the switch on but keeps the key setUp left,
     * and the second has a key but the switch off. Neither case may leave an error behind.
     */
    @Test fun wakeDoesNothingWithoutAKeyOrWithTheSwitchOff() {
        Store.wakeWord = true
        Wake.start(app)
        Store.wakeWord = false
        Store.picovoiceKey = "not-a-real-key"
        Wake.start(app)
        assertNull(shadowOf(app).nextStartedService)
        assertNull(Wake.error)
    }

    @Test fun theSheetHoldsTheWakeWordWhileItIsUp() {
        // setup() takes AssistActivity through create, start and resume. Wake.paused must be true
        // while the sheet is up and go back to false once it is destroyed.
        val sheet = Robolectric.buildActivity(AssistActivity::class.java).setup()
        assertTrue(Wake.paused)
        sheet.pause().stop().destroy()
        assertFalse(Wake.paused)
    }
}
