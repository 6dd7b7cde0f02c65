/*
 * Turns a spoken or typed request into actions on the phone and reports back in one sentence.
 * handle sends a system prompt (current time, the action catalogue and the app guide) plus the
 * request to EpicApi.complete, then pulls a JSON object out of the reply. It either returns a
 * fallback flag or walks the actions list through run, which dispatches on the "do" field. Each
 * action returns a Result that handle folds into the spoken confirmation. Activities start through
 * go or are delegated to Intents via viaIntents. Shared state is Store for the chat-changeable
 * settings, Perms.ask for permission requests, and a volatile cache of launcher apps used by
 * findPackage.
 */
package dev.zenbeno.epicai.control

import android.Manifest
import android.app.SearchManager
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.net.Uri
import android.os.BatteryManager
import android.provider.AlarmClock
import android.provider.CalendarContract
import android.provider.ContactsContract
import android.provider.MediaStore
import android.view.KeyEvent
import dev.zenbeno.epicai.App
import dev.zenbeno.epicai.EpicApi
import dev.zenbeno.epicai.Store
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Assistant-style actions on the phone from a request: set an alarm, start a timer, remind,
 * add a calendar event, call, text, email, navigate, search, play music, control media, toggle
 * the torch, change the volume, open settings or an app. One chat-model call turns the request
 * into a list of actions; each one is run through an Android intent or system service and the
 * assistant replies with what it did. When the request needs screen control or is plain chat,
 * [handle] returns a fallback flag instead. Every change epic AI can make to its own settings
 * is an entry in the [settings] list.
 */
object DeviceActions {

    /**
     * Result of handle: text is what the assistant says. didSomething is true only when at least
     * one action succeeded. Either fallback flag comes with empty text and tells the caller to
     * route the request to screen control or to plain chat instead.
     */
    class Outcome(val text: String, val didSomething: Boolean = false,
                  val fallbackControl: Boolean = false, val fallbackChat: Boolean = false)

    /** One of epic AI's own settings, descriptions included so the model can read them out. */
    class Setting(val key: String, val label: String, val kind: String,
                  val choices: List<String>, val desc: String,
                  val get: () -> Any, val set: (Any) -> Unit,
                  val onlyOn: Boolean = false)

    /** The settings epic AI can change from chat. The confirm gate can only be turned on
     *  here: turning it off still has to be done by hand in settings. */
    val settings: List<Setting> = listOf(
        Setting("speakReplies", "Read answers aloud", "bool", emptyList(),
            "speaks every answer; off by default so it never talks in class or a meeting",
            { Store.speakReplies }, { Store.speakReplies = it as Boolean }),
        Setting("haptics", "Vibrations", "bool", emptyList(),
            "small vibrations when sending, answering or failing",
            { Store.haptics }, { Store.haptics = it as Boolean }),
        Setting("notifyReplies", "Answer notifications", "bool", emptyList(),
            "a notification when epic AI answers while you are in another app",
            { Store.notifyReplies }, { Store.notifyReplies = it as Boolean }),
        Setting("inlineViz", "Inline charts and diagrams (beta)", "bool", emptyList(),
            "lets epic AI draw charts, diagrams and small simulations inside answers",
            { Store.inlineViz }, { Store.inlineViz = it as Boolean }),
        Setting("aiFeatures", "AI features", "bool", emptyList(),
            "lets epic AI create documents and Discord bots for you (the same switch as accounts.example settings)",
            { Store.aiFeatures }, { Store.aiFeatures = it as Boolean }),
        Setting("screenMode", "Screen access", "choice", listOf("smart", "ask", "off", "always"),
            "smart = epic AI decides when it needs to look at your screen; ask = it asks first every time; off = it never looks; always = it looks at every message",
            { Store.screenMode }, { Store.screenMode = it as String }),
        Setting("controlEnabled", "Phone control", "bool", emptyList(),
            "lets epic AI operate other apps for you (also needs epic AI switched on in Android's accessibility settings)",
            { Store.controlEnabled }, { Store.controlEnabled = it as Boolean }),
        Setting("confirmRisky", "Confirm risky actions", "bool", emptyList(),
            "asks you before it sends, posts, buys, deletes or confirms something; it can be turned ON from chat but only OFF in Settings, for your safety",
            { Store.confirmRisky }, { Store.confirmRisky = it as Boolean }, onlyOn = true),
        Setting("assistListens", "Listen straight away", "bool", emptyList(),
            "the assistant sheet starts listening the moment it opens instead of waiting for you to type",
            { Store.assistListens }, { Store.assistListens = it as Boolean }),
    )

    /** The settings and their current values, one line each, for the guide the model reads. */
    fun settingsBlock(): String = settings.joinToString("\n") { s ->
        val cur = s.get()
        // Booleans read as on/off and other values are shown as they are. A choice setting also
        // gets its allowed values, e.g. "- screenMode (Screen access): now smart. smart = ... .
        // Values: smart | ask | off | always".
        val shown = if (cur is Boolean) (if (cur) "on" else "off") else "$cur"
        "- ${s.key} (${s.label}): now $shown. ${s.desc}" +
            if (s.kind == "choice") ". Values: " + s.choices.joinToString(" | ") else ""
    }

    /** What the epic AI app has and which settings can be changed from chat, so the model
     *  can answer questions about the app itself. */
    fun appGuide(): String =
        "THE EPIC AI APP: chat screen with the chat list (menu button, top left; search, pin and branch chats), " +
        "a new-chat pencil and a settings gear. The input bar has + (attach photos, PDFs, text files), a " +
        "microphone and Live mode (talk back and forth). Long-press the assistant gesture or say \"Hey Google\" " +
        "(if turned on) to open it from any app. Settings has: Account (sign in with accounts.example, sync chats and " +
        "memory, redeem codes, plan and tokens), Screen access, Phone control (accessibility service), Wake " +
        "word, Voice, Your memory file (what epic AI knows about you: read, edit, delete, switch learning off), " +
        "Connectors (MCP servers), Updates, Help (send feedback), About and legal. " +
        "Settings epic AI can change when asked (just say it):\n" +
        settingsBlock() +
        "\nThings that can only be changed by hand: the wake word and its key, Android's accessibility service " +
        "and permissions, signing in or out, deleting data, turning Confirm risky actions off."

    /**
     * Rebuilt on every call, so the model always sees the current time and the current setting
     * values from appGuide.
     */
    private fun systemPrompt(): String {
        val now = Date()
        // English locale keeps weekday and month names in the language the prompt is written in,
        // whatever the phone's locale is, e.g. "Friday 14 March 2025, 09:05".
        val sdf = SimpleDateFormat("EEEE d MMMM yyyy, HH:mm", Locale.ENGLISH)
        val nowText = sdf.format(now)
        // The epoch milliseconds and timezone id are given beside the readable time so the model
        // can produce the begin_ms/end_ms values calendar_event expects.
        return ("""You turn the user's request into actions on their Android phone, like Google Assistant does. Reply with ONLY one JSON object:
{"say":"one short, friendly sentence for after it is done (past tense, only claim what the actions really do)","actions":[ {...}, {...} ]}
Each action is {"do":"<name>", ...}. The names:
alarm {hour 0-23, minute 0-59, label?, days? ["mon","tue",...] for a repeating alarm}   set an alarm (it is set silently)
timer {seconds, label?}   start a countdown
reminder {text, hour, minute, in_minutes?}   remind them: an alarm labelled with the text at that time (use in_minutes for "in 20 minutes")
calendar_event {title, begin_ms, end_ms?, location?, description?, all_day?, reminder_minutes?}   add an event (begin_ms/end_ms are epoch milliseconds in the phone's timezone)
call {number? or name?}   open the dialer with the number (a name is looked up in their contacts); it is never dialled without their tap
sms {number? or name?, body?}   open a message ready to send (they press send)
email {to?, subject?, body?}   open an email draft
navigate {destination}   start turn-by-turn directions
maps {query}   search the map (restaurants near me, a place)
web_search {query}   search the web in the browser
open_url {url}   open a link
open_app {name}   open an installed app by its name
play_music {query, app?}   play a song, artist or playlist in their music app
media {command: play|pause|toggle|next|previous|stop}   control whatever is playing now
flashlight {on: true|false}
volume {stream?: media|ring|alarm|notification|call, level? 0-100, direction? up|down, steps?, mute? true|false}
battery {}   read the battery level and whether it is charging (then say it)
open_settings {page}   open an Android settings page (wifi, bluetooth, display, sound, battery, apps, location, accessibility, notifications, date, language, storage, security, developer, airplane, nfc, vpn, data, privacy, keyboard, default_apps, cast, settings)
camera {mode?: photo|video}
show_alarms {}
set_app_setting {key, value}   change one of epic AI's own settings listed below (true/false, or one of the listed values)
Rules: do several actions when the request asks for several. Work out times from the current time below ("tomorrow at 7", "in 20 minutes", "next Friday 3pm"); a repeating alarm needs days. Never invent a phone number or an address. If you can't do it with these actions but it could be done by operating the screen (turn Wi-Fi on or off, send a message, order something, use an app's own feature), reply {"fallback":"control"}. If it is just a question or chat that needs no action on the phone, reply {"fallback":"chat"}. If it is a question about the epic AI app or its settings, answer in "say" with an empty actions list. Keep "say" short.
Now: $nowText (epoch ms ${now.time}), timezone ${TimeZone.getDefault().id}.

""" + appGuide()).trim()
    }

    /**
     * Handle [text]. The model turns it into actions; we run them all. Returns a confirmation
     * to speak, or the fallback flags when the request needs screen control or is plain chat.
     */
    suspend fun handle(ctx: Context, text: String, history: String): Outcome {
        // Recent chat is prepended only when non-blank, so follow-ups like "make it 8 instead" can
        // be resolved. The request itself is cut to 800 characters.
        val msgs = listOf(
            EpicApi.text("system", systemPrompt()),
            EpicApi.text("user", (if (history.isNotBlank()) "Recent chat:\n$history\n\n" else "") + "Request: ${text.take(800)}"),
        )
        // One model round trip decides everything. No action runs before this reply is parsed.
        val raw = EpicApi.complete(msgs)
        val json = try {
            // Takes the span from the first '{' to the last '}', so prose or code fences around
            // the JSON are ignored. With no '{' at all, indexOf gives -1, substring throws, and
            // the catch turns it into null.
            val s = raw.indexOf('{'); val e = raw.lastIndexOf('}')
            // When parsing fails, the raw model text is returned as the answer, or a stock line if
            // the reply was empty. Nothing is run in that case.
            JSONObject(raw.substring(s, e + 1))
        } catch (e: Exception) { null } ?: return Outcome(raw.trim().ifEmpty { "I didn't catch what to do." })

        // Fallbacks are checked before actions, so a reply carrying both a fallback and actions
        // runs none of the actions.
        json.optString("fallback").let {
            if (it == "control") return Outcome("", fallbackControl = true)
            if (it == "chat") return Outcome("", fallbackChat = true)
        }
        // A missing or non-array "actions" is treated as empty, which lands in the no-action
        // answer below. App questions answered in "say" come back this way.
        val acts = json.optJSONArray("actions") ?: JSONArray()
        val say = json.optString("say")
        if (acts.length() == 0) return Outcome(say.ifBlank { "I'm not sure what to do with that." })

        // Run each action and collect what to say: informational results are spoken as-is,
        // failures are listed after the model's own sentence.
        val info = mutableListOf<String>()   // plain sentences aimed at the user, spoken as-is
        // info collects Results flagged info (battery, settings changes, the calendar editor
        // note), which stand alone as sentences.
        val errs = mutableListOf<String>()   // failures worth surfacing precisely
        // Set by any successful action. It decides didSomething and whether the model's sentence
        // is kept when some actions failed.
        var ranAny = false
        for (i in 0 until acts.length()) {
            // Entries that are not JSON objects are skipped silently rather than reported.
            val a = acts.optJSONObject(i) ?: continue
            // Any exception an action throws (camera, content provider, JSON) becomes an ordinary
            // failure with at most 60 characters of its message. One bad action therefore never
            // stops the rest.
            val r = try { run(ctx, a) }
                catch (e: Exception) { Result(false, "that didn't work (${e.message?.take(60)})") }
            // Successful non-info results add nothing to the text; the model's "say" sentence
            // speaks for them.
            if (r.ok) { ranAny = true; if (r.info) info += r.text } else errs += r.text
        }
        // Trace: info ["Your battery is at 80%."], say "Checked it.", no errors gives only the
        // info sentence, since say is dropped whenever info exists and nothing failed. With
        // errors, say is kept only if something ran, followed by the error texts. If nothing ran,
        // only the errors remain. An empty result falls back to say, then "Done.".
        val confirm = buildString {
            if (info.isNotEmpty()) append(info.joinToString(" ")).append(' ')
            if (say.isNotBlank() && errs.isEmpty()) append(if (info.isEmpty()) say else "")
            else if (say.isNotBlank() && ranAny) append(say).append(' ')
            if (errs.isNotEmpty()) append(errs.joinToString(" "))
        }.trim().ifEmpty { say.ifBlank { "Done." } }
        return Outcome(confirm, didSomething = ranAny)
    }

    // ─── individual actions ──────────────────────────────────────────────────────

    private class Result(val ok: Boolean, val text: String, val info: Boolean = false)
    /**
     * Shorthand for a failure whose text is spoken as the reason.
     */
    private fun fail(why: String) = Result(false, why)

    /**
     * Run [a] through [Intents] as the given [kind]. Its reply counts as a failure when it
     * starts with one of its error phrases.
     */
    private fun viaIntents(ctx: Context, a: JSONObject, kind: String): Result {
        /**
         * The action is reparsed into a fresh object before "kind" is added, so the caller's
         * JSONObject is not modified.
         */
        val act = JSONObject(a.toString()).put("kind", kind)
        /**
         * Agent.blocked is passed along so Intents can apply the same block list that openApp
         * uses.
         */
        val text = Intents.run(ctx, act, Agent.blocked)
        /**
         * Intents reports through plain text only, so success is inferred from its opening words;
         * any reply starting with one of these prefixes counts as a failure.
         */
        val ok = !text.startsWith("didn't work") && !text.startsWith("need") &&
            !text.startsWith("won't") && !text.startsWith("no such") && !text.startsWith("unknown")
        return Result(ok, text)
    }

    /**
     * Returns null when the activity started, or a spoken reason otherwise, so callers write
     * go(...)?.let { return fail(it) }.
     */
    private fun go(ctx: Context, i: Intent): String? = try {
        // NEW_TASK is needed because ctx may be a non-Activity context, such as a service or the
        // application.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); ctx.startActivity(i); null
    } catch (e: ActivityNotFoundException) { "no app on this phone can do that" }
    catch (e: SecurityException) { "Android doesn't allow that (${e.message?.take(50)})" }

    private fun run(ctx: Context, a: JSONObject): Result {
        // Missing keys read as an empty string (optString), trimmed, so every check below can
        // simply test isEmpty().
        fun str(k: String) = a.optString(k).trim()
        return when (val act = str("do")) {
            "alarm" -> {
                // Hour defaults to -1 so a missing hour fails the range check rather than silently
                // setting midnight. Minute defaults to 0.
                val hour = a.optInt("hour", -1); val min = a.optInt("minute", 0)
                if (hour !in 0..23) return fail("I need a time for the alarm.")
                // SKIP_UI asks the clock app to set the alarm without showing its editor, matching
                // the prompt's "set silently".
                val i = Intent(AlarmClock.ACTION_SET_ALARM)
                    .putExtra(AlarmClock.EXTRA_HOUR, hour)
                    .putExtra(AlarmClock.EXTRA_MINUTES, min.coerceIn(0, 59))
                    .putExtra(AlarmClock.EXTRA_MESSAGE, str("label"))
                    .putExtra(AlarmClock.EXTRA_SKIP_UI, true)
                // Day names are normalised to three lowercase letters through DAYS, e.g. "Monday"
                // becomes "mon" and then Calendar.MONDAY. Unrecognised names are dropped, and if
                // none survive, a one-off alarm is set.
                a.optJSONArray("days")?.let { d ->
                    val days = (0 until d.length()).mapNotNull { DAYS[d.optString(it).lowercase().take(3)] }
                    // EXTRA_DAYS expects an ArrayList of Integer, hence the copy.
                    if (days.isNotEmpty()) i.putExtra(AlarmClock.EXTRA_DAYS, ArrayList(days))
                }
                go(ctx, i)?.let { return fail(it) }
                // Reports the clamped minute, e.g. hour 7, minute 75 gives "07:59".
                Result(true, "set the alarm for %02d:%02d".format(hour, min.coerceIn(0, 59)))
            }
            "timer" -> {
                // Timers are delegated entirely to Intents under kind "timer".
                viaIntents(ctx, a, "timer")
            }
            "reminder" -> {
                // A reminder is set as an alarm labelled with the text.
                val cal = Calendar.getInstance()
                // Relative form wins when present. E.g. at 14:50 with in_minutes 20, the time
                // becomes 15:10; seconds are left as they are.
                if (a.has("in_minutes")) cal.add(Calendar.MINUTE, a.optInt("in_minutes"))
                else {
                    // A missing hour keeps the current hour and a missing minute becomes 0, so
                    // hour-only requests land on the hour.
                    cal.set(Calendar.HOUR_OF_DAY, a.optInt("hour", cal.get(Calendar.HOUR_OF_DAY)))
                    cal.set(Calendar.MINUTE, a.optInt("minute", 0)); cal.set(Calendar.SECOND, 0)
                }
                // Anything more than a minute in the past moves to the next day, e.g. at 18:00 a
                // reminder for 7:00 becomes tomorrow 07:00. Only hour and minute go into the alarm
                // below, so the clock app picks the day.
                if (cal.timeInMillis < System.currentTimeMillis() - 60_000) cal.add(Calendar.DAY_OF_YEAR, 1)
                val i = Intent(AlarmClock.ACTION_SET_ALARM)
                    .putExtra(AlarmClock.EXTRA_HOUR, cal.get(Calendar.HOUR_OF_DAY))
                    .putExtra(AlarmClock.EXTRA_MINUTES, cal.get(Calendar.MINUTE))
                    .putExtra(AlarmClock.EXTRA_MESSAGE, "Reminder: ${str("text")}")
                    .putExtra(AlarmClock.EXTRA_SKIP_UI, true)
                // The text is prefixed with "Reminder:" in the alarm label, which is the only
                // place the reminder text lives.
                go(ctx, i)?.let { return fail(it) }
                Result(true, "set a reminder for %02d:%02d".format(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)))
            }
            "calendar_event" -> calendarEvent(ctx, a)
            "call" -> {
                val who = str("name")
                // An explicit number beats a name. Otherwise the contact lookup either gives a
                // number or ends the action with needContacts' explanation. An empty name also
                // ends there, since numberFor returns null for blank input.
                val num = str("number").ifEmpty { numberFor(ctx, who) ?: return needContacts(ctx, who) }
                // Keeps digits and the dial characters + * #, e.g. "+1 (555) 010-2030" becomes
                // "+15550102030".
                val cleaned = num.filter { it.isDigit() || it in "+*#" }
                // ACTION_DIAL only fills in the dialer; the user still has to press call, which
                // the reply says.
                go(ctx, Intent(Intent.ACTION_DIAL, Uri.parse("tel:$cleaned")))?.let { return fail(it) }
                Result(true, "opened the dialer with ${who.ifEmpty { num }} (press call)")
            }
            "sms" -> {
                val who = str("name")
                // Unlike call, a message with neither name nor number is allowed: it opens with no
                // recipient. A name that cannot be resolved still stops with needContacts.
                val num = str("number").ifEmpty { if (who.isEmpty()) "" else (numberFor(ctx, who) ?: return needContacts(ctx, who)) }
                // SMS recipients keep only digits and '+'; * and # are dropped here, unlike for
                // calls.
                val cleaned = num.filter { it.isDigit() || it == '+' }
                // "sms_body" is the extra messaging apps read to pre-fill the text. It is empty
                // when the model gave no body.
                val i = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$cleaned")).putExtra("sms_body", str("body"))
                go(ctx, i)?.let { return fail(it) }
                // The label falls back from the name to the number to "nobody yet" for the empty
                // recipient case.
                Result(true, "opened a message to ${who.ifEmpty { num.ifEmpty { "nobody yet" } }} with the text ready (press send)")
            }
            "email" -> viaIntents(ctx, a, "email")
            "navigate" -> {
                // No destination means no intent at all; the question is returned as the failure
                // text.
                val dest = str("destination"); if (dest.isEmpty()) return fail("Where to?")
                // The destination is URI-encoded so spaces, commas and '&' stay inside the q
                // parameter.
                val nav = Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=${Uri.encode(dest)}"))
                // If nothing handles the google.navigation scheme, a plain geo search for the same
                // place is tried instead. The reply then says the map was opened rather than
                // directions started.
                if (go(ctx, nav) != null) {
                    go(ctx, Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=${Uri.encode(dest)}")))?.let { return fail(it) }
                    return Result(true, "opened the map for $dest")
                }
                Result(true, "started directions to $dest")
            }
            "maps" -> viaIntents(ctx, a, "maps")
            "web_search" -> viaIntents(ctx, a, "web_search")
            "open_url" -> viaIntents(ctx, a, "open_url")
            "play_music" -> {
                val q = str("query"); if (q.isEmpty()) return fail("What should I play?")
                // PLAY_FROM_SEARCH with an item-wildcard focus asks the music app to pick and play
                // whatever matches the query.
                val i = Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH)
                    .putExtra(MediaStore.EXTRA_MEDIA_FOCUS, "vnd.android.cursor.item/*")
                    .putExtra(SearchManager.QUERY, q)
                // A named app narrows the intent to that package, if findPackage finds one; an
                // unknown app name leaves it open to any music app.
                str("app").takeIf { it.isNotEmpty() }?.let { findPackage(ctx, it)?.let(i::setPackage) }
                // When no app takes the play intent, including a chosen package that cannot handle
                // it, the YouTube Music search page is opened in its place.
                if (go(ctx, i) != null) {
                    go(ctx, Intent(Intent.ACTION_VIEW, Uri.parse("https://music.youtube.com/search?q=${Uri.encode(q)}")))?.let { return fail(it) }
                    return Result(true, "searched YouTube Music for \u201C$q\u201D")
                }
                Result(true, "asked your music app to play \u201C$q\u201D")
            }
            "media" -> {
                // Any command outside the six listed ends the action before a key is sent.
                val code = when (str("command")) {
                    "play" -> KeyEvent.KEYCODE_MEDIA_PLAY; "pause" -> KeyEvent.KEYCODE_MEDIA_PAUSE
                    "toggle" -> KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE; "next" -> KeyEvent.KEYCODE_MEDIA_NEXT
                    "previous" -> KeyEvent.KEYCODE_MEDIA_PREVIOUS; "stop" -> KeyEvent.KEYCODE_MEDIA_STOP
                    else -> return fail("Which media command?")
                }
                // Both a press and a release are sent so players see one complete button press. A
                // lone DOWN may be ignored or treated as held.
                val am = ctx.getSystemService(AudioManager::class.java)
                am.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
                am.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
                Result(true, "sent \u201C${str("command")}\u201D to your media player")
            }
            "flashlight" -> {
                // "on" defaults to true, so a bare flashlight action turns the torch on.
                val on = a.optBoolean("on", true)
                val cm = ctx.getSystemService(CameraManager::class.java)
                // Uses the first camera that reports a flash unit. Torch errors from CameraManager
                // are turned into a failure by handle's catch.
                val id = cm.cameraIdList.firstOrNull { cm.getCameraCharacteristics(it).get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true }
                    ?: return fail("this phone has no flashlight")
                cm.setTorchMode(id, on)
                Result(true, "turned the flashlight ${if (on) "on" else "off"}")
            }
            "volume" -> volume(ctx, a)
            "open_app" -> openApp(ctx, str("name"))
            "open_settings" -> viaIntents(ctx, a, "settings")
            "camera" -> viaIntents(ctx, a, "camera")
            "show_alarms" -> go(ctx, Intent(AlarmClock.ACTION_SHOW_ALARMS)).let { if (it != null) fail(it) else Result(true, "opened your alarms") }
            "set_app_setting" -> setSetting(str("key"), a.opt("value"))
            "battery" -> {
                // The one device answer that is not an action: report back so it can be said aloud.
                val battery = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
                // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED returns the
                // last broadcast without subscribing. Every read below falls back if that is null.
                val level = battery?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
                val scale = battery?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
                val status = battery?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
                // A full battery counts as charging, so "and charging" is also said at 100% on the
                // charger.
                val charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL
                // Percentage is level scaled to 100 with integer division, e.g. level 45 of scale
                // 50 gives 90%. The Result is info, so it is spoken word for word.
                if (level < 0) fail("I couldn't read the battery.")
                else Result(true, "Your battery is at ${level * 100 / scale}%${if (charging) " and charging" else ""}.", info = true)
            }
            else -> fail("I don't know how to do \u201C$act\u201D.")
        }
    }

    /**
     * Maps the three-letter day names the model sends to java.util.Calendar weekday constants, the
     * values AlarmClock.EXTRA_DAYS takes.
     */
    private val DAYS = mapOf("mon" to Calendar.MONDAY, "tue" to Calendar.TUESDAY, "wed" to Calendar.WEDNESDAY,
        "thu" to Calendar.THURSDAY, "fri" to Calendar.FRIDAY, "sat" to Calendar.SATURDAY, "sun" to Calendar.SUNDAY)

    /** Apply one setting by key; refuses unknown keys, changes of the wrong value type, and
     *  turning the confirm gate off. */
    private fun setSetting(key: String, value: Any?): Result {
        // Keys match without regard to case, so "SpeakReplies" finds speakReplies.
        val s = settings.firstOrNull { it.key.equals(key, ignoreCase = true) }
            ?: return Result(false, "I can't change \u201C$key\u201D from chat. Settings has everything else.")
        // Bool settings take a JSON boolean or a yes/no style word, e.g. "Enabled" becomes true.
        // Numbers and nulls get the on-or-off question back.
        val next: Any = if (s.kind == "bool") when (value) {
            is Boolean -> value
            is String -> when (value.lowercase()) {
                "on", "true", "yes", "enable", "enabled" -> true
                "off", "false", "no", "disable", "disabled" -> false
                else -> return Result(false, "Should \u201C${s.label}\u201D be on or off?")
            }
            else -> return Result(false, "Should \u201C${s.label}\u201D be on or off?")
        } else {
            // Choice values are lowercased and must be one of the listed choices exactly, e.g.
            // "Smart" becomes "smart" and is accepted, while a null value becomes "" and is
            // rejected with the list.
            val v = value?.toString()?.lowercase() ?: ""
            if (v !in s.choices) return Result(false, "\u201C${s.label}\u201D can be: ${s.choices.joinToString(", ")}.")
            v
        }
        // The refusal comes after parsing, so "off", "false" and false are all refused for an
        // onlyOn setting, while turning it on goes through.
        if (s.onlyOn && next == false)
            return Result(false, "For your safety \u201C${s.label}\u201D can only be turned off in Settings. I can turn it on.")
        // Writes straight through the setting's setter into Store; nothing is written before every
        // check above has passed.
        s.set(next)
        // Marked info so the confirmation repeats the exact new value rather than the model's own
        // sentence.
        return Result(true, "\u201C${s.label}\u201D is now ${if (next is Boolean) (if (next) "on" else "off") else next}.", info = true)
    }

    private fun volume(ctx: Context, a: JSONObject): Result {
        val am = ctx.getSystemService(AudioManager::class.java)
        // Unknown or missing stream names fall back to the music stream. "ring", "ringer" and
        // "ringtone" all mean the ringer.
        val stream = when (a.optString("stream", "media").lowercase()) {
            "ring", "ringer", "ringtone" -> AudioManager.STREAM_RING
            "alarm" -> AudioManager.STREAM_ALARM
            "notification" -> AudioManager.STREAM_NOTIFICATION
            "call" -> AudioManager.STREAM_VOICE_CALL
            else -> AudioManager.STREAM_MUSIC
        }
        // The name used in replies is the raw stream text, not lowercased, defaulting to "media".
        val name = a.optString("stream", "media").ifEmpty { "media" }
        return try {
            // When several keys are present, level wins over mute, and mute wins over a relative
            // change.
            when {
                a.has("level") -> {
                    // The percentage is mapped onto the stream's own step count, e.g. 50% of a
                    // 15-step stream rounds 7.5 up to 8.
                    val max = am.getStreamMaxVolume(stream); val pct = a.optInt("level").coerceIn(0, 100)
                    am.setStreamVolume(stream, Math.round(pct / 100f * max), AudioManager.FLAG_SHOW_UI)
                    Result(true, "set the $name volume to $pct%")
                }
                a.has("mute") -> {
                    am.adjustStreamVolume(stream, if (a.optBoolean("mute")) AudioManager.ADJUST_MUTE else AudioManager.ADJUST_UNMUTE, AudioManager.FLAG_SHOW_UI)
                    Result(true, if (a.optBoolean("mute")) "muted the $name volume" else "unmuted the $name volume")
                }
                else -> {
                    // Anything but "down" raises, so a missing direction turns the volume up.
                    val dir = if (a.optString("direction") == "down") AudioManager.ADJUST_LOWER else AudioManager.ADJUST_RAISE
                    // Steps default to 3 and are clamped to 1..15. Only the first step shows the
                    // volume panel, so it is not flashed repeatedly.
                    repeat(a.optInt("steps", 3).coerceIn(1, 15)) {
                        am.adjustStreamVolume(stream, dir, if (it == 0) AudioManager.FLAG_SHOW_UI else 0)
                    }
                    Result(true, "turned the $name volume ${if (dir == AudioManager.ADJUST_RAISE) "up" else "down"}")
                }
            }
        } catch (e: SecurityException) {
            // setStreamVolume and adjustStreamVolume can throw SecurityException when Do Not
            // Disturb is active, which is the case this message names.
            Result(false, "Android won't let me change that volume (Do Not Disturb may be on).")
        }
    }

    /** Add an event to the calendar. With calendar permission it inserts the row itself via
     *  CalendarContract and reports success; without it, an ACTION_INSERT editor opens pre-filled. */
    private fun calendarEvent(ctx: Context, a: JSONObject): Result {
        // Missing timing defaults to an hour from now lasting an hour. A missing title becomes
        // "Event".
        val title = a.optString("title").trim().ifEmpty { "Event" }
        val now = System.currentTimeMillis()
        val begin = a.optLong("begin_ms", now + 3_600_000)
        val end = a.optLong("end_ms", begin + 3_600_000)
        val allDay = a.optBoolean("all_day", false)
        // An all-day event is stored from UTC midnight of its local date, which the provider
        // expects, and lasts at least one whole day.
        fun utcDay(ms: Long) = Calendar.getInstance().apply { timeInMillis = ms }.let { c ->
            Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
                // clear() zeroes the time fields so only the local year, month and day survive as
                // UTC midnight. E.g. 14 March 23:30 local becomes 14 March 00:00 UTC.
                clear(); set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))
            }.timeInMillis
        }

        // Direct insertion needs both calendar permissions; with either missing, the editor path
        // below is taken.
        if (Perms.has(ctx, Manifest.permission.WRITE_CALENDAR) &&
            Perms.has(ctx, Manifest.permission.READ_CALENDAR)) {
            val resolver = ctx.contentResolver
            // Picks the first visible calendar the app may write events to (contributor access or
            // above), preferring the primary one. It is null when none qualifies, which ends in
            // the final failure.
            val calId = resolver.query(
                CalendarContract.Calendars.CONTENT_URI, arrayOf(CalendarContract.Calendars._ID),
                "${CalendarContract.Calendars.VISIBLE}=1 AND " +
                    "${CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL}>=" +
                    "${CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR}", null,
                "${CalendarContract.Calendars.IS_PRIMARY} DESC")
                ?.use { c -> if (c.moveToFirst()) c.getLong(0) else null }
            if (calId != null) {
                val values = ContentValues().apply {
                    put(CalendarContract.Events.CALENDAR_ID, calId)
                    put(CalendarContract.Events.TITLE, title)
                    // All-day events start at UTC midnight of their local date; timed events keep
                    // the exact milliseconds.
                    put(CalendarContract.Events.DTSTART, if (allDay) utcDay(begin) else begin)
                    // All-day events last at least one day, so begin and end on the same date give
                    // begin + 86 400 000. A timed event whose end is not after its begin lasts an
                    // hour.
                    put(CalendarContract.Events.DTEND, if (allDay) maxOf(utcDay(end), utcDay(begin) + 86_400_000)
                        else if (end > begin) end else begin + 3_600_000)
                    put(CalendarContract.Events.EVENT_TIMEZONE,
                        if (allDay) "UTC" else TimeZone.getDefault().id)
                    put(CalendarContract.Events.ALL_DAY, if (allDay) 1 else 0)
                    // Description and location are written only when non-blank, leaving the
                    // columns unset otherwise.
                    a.optString("description").takeIf { it.isNotBlank() }
                        ?.let { put(CalendarContract.Events.DESCRIPTION, it) }
                    a.optString("location").takeIf { it.isNotBlank() }
                        ?.let { put(CalendarContract.Events.EVENT_LOCATION, it) }
                }
                // A null URI means the provider refused the row, and that ends the action before
                // any reminder is added.
                val uri = resolver.insert(CalendarContract.Events.CONTENT_URI, values)
                    ?: return Result(false, "the calendar didn't take the event")
                // The new event's id is the last path segment of the returned URI. The reminder
                // row is skipped if it does not parse as a number.
                uri.lastPathSegment?.toLongOrNull()?.let { eventId ->
                    resolver.insert(CalendarContract.Reminders.CONTENT_URI, ContentValues().apply {
                        put(CalendarContract.Reminders.EVENT_ID, eventId)
                        // Without reminder_minutes the event alerts 10 minutes before it starts.
                        put(CalendarContract.Reminders.MINUTES, a.optInt("reminder_minutes", 10))
                        put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT)
                    })
                }
                // The confirmation uses the phone's locale, unlike the prompt, because it is read
                // to the user.
                val whenStr = SimpleDateFormat("EEE d MMM, HH:mm", Locale.getDefault())
                    .format(Date(begin))
                return Result(true, "added \u201C$title\u201D to your calendar for $whenStr.")
            }
        } else {
            // Without permission the system editor opens pre-filled and the user must tap Save, so
            // nothing is stored by this code.
            val i = Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.TITLE, title)
                .putExtra(CalendarContract.Events.DESCRIPTION, a.optString("description"))
                .putExtra(CalendarContract.Events.EVENT_LOCATION, a.optString("location"))
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, begin)
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end)
                .putExtra(CalendarContract.Events.ALL_DAY, allDay)
            // Publishing the permission list through Perms.ask lets the app request calendar
            // access, so later events can be inserted directly.
            Perms.ask.value = listOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
            go(ctx, i)?.let { return Result(false, it) }
            // Marked info because this sentence carries the instructions the user must follow,
            // which the model's own "say" would not know about.
            return Result(true, "opened \u201C$title\u201D in your calendar with everything filled in: tap Save there. " +
                "Allow Calendar access when Android asks, and next time I'll add events myself.", info = true)
        }
        // Reached only with both permissions held but no writable calendar found.
        return Result(false, "I couldn't find a calendar I can write to on this phone.")
    }

    /** Explains why a name couldn't be turned into a number, asking for contacts permission
     *  when it is missing. */
    private fun needContacts(ctx: Context, who: String): Result {
        // Missing permission is reported first and triggers the request through Perms.ask. With
        // permission held, the name simply had no match.
        if (!Perms.has(ctx, Manifest.permission.READ_CONTACTS)) {
            Perms.ask.value = listOf(Manifest.permission.READ_CONTACTS)
            return Result(false, "I need access to your contacts to find ${who.ifEmpty { "them" }}. " +
                "Allow it when Android asks, then say it again.")
        }
        return Result(false, "I couldn't find ${who.ifEmpty { "that contact" }} in your contacts.")
    }

    /** Look up a phone number on-device, only if we hold contacts permission. */
    private fun numberFor(ctx: Context, who: String): String? {
        // Blank names and missing permission both return null, which callers read as no number
        // found.
        if (who.isBlank() || !Perms.has(ctx, Manifest.permission.READ_CONTACTS)) return null
        // LIKE with wildcards on both sides matches any part of the display name, e.g. "ann" also
        // matches "Joanna". The most contacted match wins, and its first number is used.
        return ctx.contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER),
            "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} LIKE ?",
            arrayOf("%${who.trim()}%"), "${ContactsContract.CommonDataKinds.Phone.TIMES_CONTACTED} DESC")
            ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
    }

    /** The launcher's apps as (label, package), kept by [primeApps]. */
    @Volatile private var launcherApps: List<Pair<String, String>>? = null

    /**
     * Queries every activity in the launcher category and stores the (label, package) list in the
     * cache as a side effect.
     */
    private fun launcherApps(ctx: Context): List<Pair<String, String>> {
        // Apps with several launcher activities appear once per activity; find returns the first
        // match.
        val apps = ctx.packageManager.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
        // Labels are loaded here, which reads each app's resources, so calling this from primeApps
        // keeps that cost off the caller.
        return apps.map { Pair(it.loadLabel(ctx.packageManager).toString(), it.activityInfo.packageName) }
            .also { launcherApps = it }
    }

    /** Reads the launcher's app list ahead of time, off the main thread, for [findPackage]. */
    suspend fun primeApps() { withContext(Dispatchers.IO) { launcherApps(App.instance) } }

    /**
     * Lookups ignore case and surrounding spaces; an empty name returns null without querying.
     */
    internal fun findPackage(ctx: Context, name: String): String? {
        // With no cache, the first find already uses a fresh list, and a miss then queries once
        // more.
        val key = name.trim().lowercase(); if (key.isEmpty()) return null
        // A name the kept list doesn't have is looked up again, in case the app is new.
        return find(launcherApps ?: launcherApps(ctx), key) ?: find(launcherApps(ctx), key)
    }

    /**
     * Match order is exact label, then label prefix, then substring, all lowercase. E.g. "spot"
     * has no exact match but finds "Spotify" by prefix before any label that merely contains it.
     */
    private fun find(apps: List<Pair<String, String>>, key: String): String? =
        (apps.firstOrNull { it.first.lowercase() == key }
            ?: apps.firstOrNull { it.first.lowercase().startsWith(key) }
            ?: apps.firstOrNull { it.first.lowercase().contains(key) })?.second

    private fun openApp(ctx: Context, name: String): Result {
        // An app that isn't found fails before any block check, so the reply names the missing
        // app.
        val pkg = findPackage(ctx, name) ?: return Result(false, "I couldn't find an app called \u201C$name\u201D.")
        // Banking, wallet and password apps are never opened.
        if (Agent.blocked.containsMatchIn(pkg) || Agent.blocked.containsMatchIn(name))
            // The block pattern is tested against both the package and the spoken name, so either
            // one matching refuses the launch.
            return Result(false, "I won't open banking, wallet or password apps.")
        // A package without a launch intent cannot be started this way, even if it appeared in the
        // launcher list.
        val launch = ctx.packageManager.getLaunchIntentForPackage(pkg)
            ?: return Result(false, "I can't open \u201C$name\u201D.")
        go(ctx, launch)?.let { return Result(false, it) }
        // The reply echoes the name as asked, not the app's real label.
        return Result(true, "opened $name")
    }
}
