/*
 * Checks what a finished turn does outside the chat. A reply notification appears only while no
 * activity is started and the setting is on, and a vibration happens only while haptics are on. It
 * also covers the update flow from check to download to the install intent. Robolectric shadows
 * record notifications, vibrations and started activities. The stub server supplies the update
 * details and counts downloads.
 */
package dev.zenbeno.epicai

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.os.VibratorManager
import androidx.activity.ComponentActivity
import dev.zenbeno.epicai.CoreKit.app
import dev.zenbeno.epicai.CoreKit.turn
import dev.zenbeno.epicai.CoreKit.until
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVibrator

/** What reaches the phone around a turn: the reply notification, haptics; and the update check. */
@RunWith(RobolectricTestRunner::class)
class CoreSystemTest {
    @Before fun setUp() = CoreKit.fresh()
    @After fun tearDown() = CoreKit.end()

    @Test
    fun replyNotifiesOnlyInTheBackground() {
        // The notification permission is granted so posting is allowed at all.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val manager = app.getSystemService(NotificationManager::class.java)
        val nm = shadowOf(manager)
        val vm = ChatViewModel(app)
        turn(vm, "Tell me a fact")
        val n = nm.allNotifications.single()
        // The stub's reply echoes the prompt, so the notification body shows the start of the
        // reply.
        assertTrue(n.extras.getCharSequence("android.text").toString().startsWith("You said: \"Tell me a fact\""))
        assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
        // Cleared so the checks below only see the later turns.
        manager.cancelAll()
        // On screen: no notification. Switched off: none either.
        val ctl = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        turn(vm, "Another")
        // Once that activity is stopped, only the switch keeps the next turn silent.
        ctl.stop()
        Store.notifyReplies = false
        turn(vm, "And another")
        assertTrue(nm.allNotifications.isEmpty())
        Store.notifyReplies = true
        turn(vm, "Last one")
        // Switched back on while in the background, the turn posts exactly one notification.
        assertEquals(1, nm.allNotifications.size)
    }

    @Test
    fun hapticsFollowTheSwitch() {
        val vib = shadowOf(app.getSystemService(VibratorManager::class.java).defaultVibrator)
        val vm = ChatViewModel(app)
        // The shadow keeps the last vibration's length: 0 after reset means none since.
        ShadowVibrator.reset()
        turn(vm, "Hello")
        assertNotEquals(0L, vib.milliseconds)
        Store.haptics = false
        ShadowVibrator.reset()
        turn(vm, "Quietly")
        vm.stop()
        assertEquals(0L, vib.milliseconds)
    }

    @Test
    fun updateIsOfferedDownloadedAndHandedToTheInstaller() {
        runBlocking { Updater.check(force = true) }
        // With no update posted to the stub, a forced check ends Idle with checked set.
        assertEquals(Updater.State(Updater.Phase.Idle, checked = true), Updater.state.value)
        // VERSION_CODE + 1 makes the offered build newer than the running one.
        StubServer.post("/stub/update", """{"versionCode":${BuildConfig.VERSION_CODE + 1},"versionName":"9.9"}""")
        runBlocking { Updater.check() }
        // An unforced check does not pick up the newer version; the forced one right after does.
        assertEquals(Updater.Phase.Idle, Updater.state.value.phase)
        runBlocking { Updater.check(force = true) }
        assertEquals(Updater.Phase.Available, Updater.state.value.phase)
        assertEquals("9.9", Updater.state.value.version)
        Updater.install()
        until { Updater.state.value.phase == Updater.Phase.Installing }
        // The APK is saved in the cache under updates, named after the version name.
        val apk = File(app.cacheDir, "updates/epicai-9.9.apk")
        assertTrue(apk.length() > 0)
        val i = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("application/vnd.android.package-archive", i.type)
        // The install intent points at the file through the app's FileProvider authority.
        assertEquals("content://dev.zenbeno.epicai.files/updates/epicai-9.9.apk", i.data.toString())
        // The stub counts downloads, and exactly one means install fetched the file once.
        assertTrue(org.json.JSONObject(StubServer.get("/stub/update")).getInt("downloads") == 1)
        // Back in the app without the new version: offered again.
        Updater.recover()
        assertEquals(Updater.Phase.Available, Updater.state.value.phase)
    }
}
