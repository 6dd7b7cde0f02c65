/*
 * Drives DeviceActions.handle with one queued stub reply per action. Each check looks at the
 * intent it starts, the system service it changes, or the text it says back. The first test
 * prepares a camera with a flash, a sticky battery broadcast and the audio manager, then walks a
 * table of rows. Those rows share the app's state, so each row checks only the effect its own
 * action leaves. The second test installs a calendar provider and moves the default time zone east
 * of UTC. It checks that an all-day event is stored at UTC midnight of its local date.
 */
package dev.zenbeno.epicai.control

import android.Manifest
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.os.BatteryManager
import android.provider.AlarmClock
import android.provider.CalendarContract
import android.provider.MediaStore
import android.view.KeyEvent
import dev.zenbeno.epicai.Store
import dev.zenbeno.epicai.StubServer
import java.time.Instant
import java.util.Calendar
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraManager

@RunWith(RobolectricTestRunner::class)
class DeviceActionsTest : ControlTestBase() {

    /**
     * Rows run in table order against one app, and each row's check must see only the effect of
     * its own action.
     */
    @Test fun eachActionMakesItsIntentOrSystemCall() {
        val cm = app.getSystemService(CameraManager::class.java)
        val flash = ShadowCameraCharacteristics.newCameraCharacteristics()
        Shadow.extract<ShadowCameraCharacteristics>(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        // Camera "0" reports a flash unit, so the flashlight row has a torch to switch on.
        Shadow.extract<ShadowCameraManager>(cm).addCamera("0", flash)
        // Level 45 on a scale of 100 is what the battery row expects to hear back as "45%".
        @Suppress("DEPRECATION")
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100))
        val am = app.getSystemService(AudioManager::class.java)
        // Haptics starts on so the set_app_setting row can see it switched off. confirmRisky stays
        // on from connect, and the row that tries to clear it must leave it on and answer with a
        // safety notice instead.
        Store.haptics = true
        // nextStartedActivity removes and returns the oldest started activity, so each row sees
        // only the intent its own action launched, or null when nothing started.
        fun started() = shadowOf(app).nextStartedActivity
        // Each row pairs an action object the model would return with a check on its effect. The
        // check receives the text handle returned, which only the battery and set_app_setting rows
        // read.
        val rows: List<Pair<String, (String) -> Unit>> = listOf(
            """{"do":"alarm","hour":7,"minute":30}""" to { _ -> started().let {
                // 7:30 is passed as separate integer hour and minute extras.
                assertEquals(AlarmClock.ACTION_SET_ALARM, it.action); assertEquals(7, it.getIntExtra(AlarmClock.EXTRA_HOUR, 0))
                assertEquals(30, it.getIntExtra(AlarmClock.EXTRA_MINUTES, 0)) } },
            """{"do":"timer","seconds":300}""" to { _ -> started().let {
                assertEquals(AlarmClock.ACTION_SET_TIMER, it.action); assertEquals(300, it.getIntExtra(AlarmClock.EXTRA_LENGTH, 0)) } },
            """{"do":"reminder","text":"call mum","in_minutes":20}""" to { _ -> started().let {
                // A reminder is expected as an alarm whose message is "Reminder: " plus the text.
                // Its timing from in_minutes is not checked.
                assertEquals(AlarmClock.ACTION_SET_ALARM, it.action); assertEquals("Reminder: call mum", it.getStringExtra(AlarmClock.EXTRA_MESSAGE)) } },
            """{"do":"calendar_event","title":"Dentist"}""" to { _ -> started().let {
                assertEquals(Intent.ACTION_INSERT, it.action); assertEquals(CalendarContract.Events.CONTENT_URI, it.data)
                assertEquals("Dentist", it.getStringExtra(CalendarContract.Events.TITLE)) } },
            """{"do":"call","number":"+1 555 0100"}""" to { _ -> started().let {
                // Spaces are dropped from the number, so "+1 555 0100" becomes "tel:+15550100",
                // and ACTION_DIAL opens the dialer rather than placing the call.
                assertEquals(Intent.ACTION_DIAL, it.action); assertEquals("tel:+15550100", it.dataString) } },
            """{"do":"sms","number":"555 0100","body":"On my way"}""" to { _ -> started().let {
                // The same stripping applies to SMS: "555 0100" gives "smsto:5550100", with the
                // message in the sms_body extra.
                assertEquals(Intent.ACTION_SENDTO, it.action); assertEquals("smsto:5550100", it.dataString)
                assertEquals("On my way", it.getStringExtra("sms_body")) } },
            """{"do":"email","to":"sam@example.com","subject":"Hi"}""" to { _ -> started().let {
                // Recipients go in the EXTRA_EMAIL array while the data is a bare "mailto:".
                assertEquals("mailto:", it.dataString); assertEquals("sam@example.com", it.getStringArrayExtra(Intent.EXTRA_EMAIL)!![0]) } },
            """{"do":"navigate","destination":"Central Station"}""" to { _ ->
                assertEquals("google.navigation:q=Central%20Station", started().dataString) },
            """{"do":"open_app","name":"notes"}""" to { _ -> started().let { assertEquals("com.example.notes", it.component?.packageName ?: it.`package`) } },
            """{"do":"play_music","query":"jazz"}""" to { _ -> started().let {
                // The query goes in the "query" extra. The media row after this expects exactly
                // two dispatched events, both with the pause key code.
                assertEquals(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH, it.action); assertEquals("jazz", it.getStringExtra("query")) } },
            """{"do":"media","command":"pause"}""" to { _ -> assertEquals(listOf(KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_PAUSE),
                shadowOf(am).dispatchedMediaKeyEvents.map { it.keyCode }) },
            """{"do":"flashlight","on":true}""" to { _ -> assertTrue(Shadow.extract<ShadowCameraManager>(cm).getTorchMode("0")) },
            """{"do":"volume","level":100}""" to { _ ->
                assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), am.getStreamVolume(AudioManager.STREAM_MUSIC)) },
            """{"do":"battery"}""" to { said -> assertEquals("Your battery is at 45%.", said) },
            """{"do":"open_settings","page":"wifi"}""" to { _ -> assertEquals("android.settings.WIFI_SETTINGS", started().action) },
            """{"do":"open_settings","page":"app:com.chase.bank"}""" to { _ -> assertNull(started()) },
            """{"do":"set_app_setting","key":"haptics","value":"off"}""" to { said ->
                assertFalse(Store.haptics); assertEquals("“Vibrations” is now off.", said) },
            """{"do":"set_app_setting","key":"confirmRisky","value":false}""" to { said ->
                assertTrue(Store.confirmRisky); assertTrue(said.startsWith("For your safety")) },
        )
        // Each pass queues the single reply handle will get, with the action wrapped in the
        // say/actions shape. The returned text is then passed to the row's check. Later rows also
        // cover volume 100 reaching the stream maximum, a settings page for a banking package
        // starting nothing, and confirmRisky refusing to turn off.
        for ((action, check) in rows) {
            StubServer.queueReplies("""{"say":"Done.","actions":[$action]}""")
            check(runBlocking { DeviceActions.handle(app, "do it", "") }.text)
        }
    }

    /** The phone's calendar: one calendar, and the rows put in it. */
    class CalendarStore : ContentProvider() {
        /**
         * Keeps every inserted ContentValues in order. insert answers with the table URI plus the
         * row's 1-based position as its id.
         */
        val rows = mutableListOf<ContentValues>()
        override fun onCreate() = true
        /**
         * Every query returns one row with _id 1, so any calendar lookup the handler makes finds
         * exactly one calendar.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf("_id")).apply { addRow(arrayOf(1L)) }
        override fun insert(uri: Uri, v: ContentValues?): Uri { rows += v!!; return ContentUris.withAppendedId(uri, rows.size.toLong()) }
        override fun getType(uri: Uri): String? = null
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    }

    @Test fun allDayEventKeepsItsLocalDateEastOfUtc() {
        // Registered under the "com.android.calendar" authority, so CalendarContract URIs reach
        // CalendarStore. With both permissions granted, the event is expected as a provider row
        // rather than an insert intent.
        val calendar = Robolectric.setupContentProvider(CalendarStore::class.java, "com.android.calendar")
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        val zone = TimeZone.getDefault()
        // Tokyo is UTC+9, so local midnight on 20 December is 15:00 UTC on 19 December. An all-day
        // event stored at that instant would fall on the wrong day.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"))
        // The default zone is JVM-wide, so the finally block puts it back for later tests.
        try {
            // clear() drops the time fields, so day is local midnight of 20 December in Tokyo,
            // sent as begin_ms.
            val day = Calendar.getInstance().apply { clear(); set(2026, Calendar.DECEMBER, 20) }.timeInMillis
            StubServer.queueReplies("""{"say":"Done.","actions":[{"do":"calendar_event","title":"Trip","begin_ms":$day,"all_day":true}]}""")
            runBlocking { DeviceActions.handle(app, "do it", "") }
            val event = calendar.rows.first()
            // The stored start must be UTC midnight of the same date, and the end exactly one day
            // (86,400,000 ms) later.
            val start = Instant.parse("2026-12-20T00:00:00Z").toEpochMilli()
            assertEquals(start, event.getAsLong(CalendarContract.Events.DTSTART))
            assertEquals(start + 86_400_000, event.getAsLong(CalendarContract.Events.DTEND))
        } finally { TimeZone.setDefault(zone) }
    }
}
