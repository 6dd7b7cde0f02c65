/*
 * Turns one JSON action object into an Android intent, starts it, and returns a short sentence
 * describing the outcome. run dispatches on the trimmed "kind" field; each branch reads its fields
 * through s, checks the required ones, builds an intent and hands it to go. go reports failure as
 * a reason string or success as null, and reply turns that into the final message. Before any
 * activity starts, the blocked regex is checked against URL hosts in open_url and against package
 * or component names in settings, app_info and launch.
 */
package dev.zenbeno.epicai.control

import android.app.SearchManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.AlarmClock
import android.provider.CalendarContract
import android.provider.MediaStore
import android.provider.Settings
import androidx.core.net.toUri
import java.io.IOException
import org.json.JSONObject

/**
 * Intent-based action layer. Instead of tapping through a dialer / camera
 * / clock, the right app is opened with the job prepared: a dialer with
 * the number filled in, a camera, an alarm, a draft message or email.
 *
 * Targets matching the `blocked` pattern (banking, wallets, password
 * managers) are refused.
 */
object Intents {

    /** Comma-separated list of the supported kinds. */
    val kinds = "open_url, settings, dial, sms, email, maps, alarm, timer, " +
        "calendar, web_search, camera, app_info, launch, list_activities, share_text"

    /** Shortcuts to Settings pages, keyed by lowercase name. */
    private val settingsPages = mapOf(
        "wifi" to "android.settings.WIFI_SETTINGS",
        "bluetooth" to "android.settings.BLUETOOTH_SETTINGS",
        "display" to "android.settings.DISPLAY_SETTINGS",
        "sound" to "android.settings.SOUND_SETTINGS",
        "battery" to "android.intent.action.POWER_USAGE_SUMMARY",
        "apps" to "android.settings.APPLICATION_SETTINGS",
        "location" to "android.settings.LOCATION_SOURCE_SETTINGS",
        "accessibility" to "android.settings.ACCESSIBILITY_SETTINGS",
        "notifications" to "android.settings.APP_NOTIFICATION_SETTINGS",
        "date" to "android.settings.DATE_SETTINGS",
        "language" to "android.settings.LOCALE_SETTINGS",
        "storage" to "android.settings.INTERNAL_STORAGE_SETTINGS",
        "security" to "android.settings.SECURITY_SETTINGS",
        "developer" to "android.settings.APPLICATION_DEVELOPMENT_SETTINGS",
        "airplane" to "android.settings.AIRPLANE_MODE_SETTINGS",
        "nfc" to "android.settings.NFC_SETTINGS",
        "vpn" to "android.settings.VPN_SETTINGS",
        "data" to "android.settings.DATA_ROAMING_SETTINGS",
        "privacy" to "android.settings.PRIVACY_SETTINGS",
        "keyboard" to "android.settings.INPUT_METHOD_SETTINGS",
        "wireless" to "android.settings.WIRELESS_SETTINGS",
        "default_apps" to "android.settings.MANAGE_DEFAULT_APPS_SETTINGS",
        "cast" to "android.settings.CAST_SETTINGS",
        "settings" to "android.settings.SETTINGS"
    )

    /** Start an intent; returns null on success, otherwise a short reason
     *  why it failed. */
    private fun go(ctx: Context, i: Intent): String? = try {
        // FLAG_ACTIVITY_NEW_TASK is added because ctx need not be an Activity, and Android rejects
        // starting an activity from a non-Activity context without it. Exception messages are cut
        // to 60 characters; a null message prints as "null".
        ctx.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); null
    } catch (_: ActivityNotFoundException) {
        "no app on this phone can do that"
    } catch (e: SecurityException) {
        "Android doesn't allow that (${e.message?.take(60)})"
    } catch (e: Exception) {
        "it failed (${e.message?.take(60)})"
    }

    /**
     * Example: go returned "no app on this phone can do that", so the result is "didn't work: no
     * app on this phone can do that"; null gives the ok text.
     */
    private fun reply(err: String?, ok: String) = err?.let { "didn't work: $it" } ?: ok

    /**
     * optString yields "" for an absent key, so every field read here is a trimmed string and
     * missing fields compare as empty.
     */
    private fun JSONObject.s(k: String) = optString(k).trim()

    /**
     * The result is always a sentence for the caller. Bad or missing fields come back as a refusal
     * text, and an unknown kind lists every supported kind.
     */
    @Throws(IOException::class)
    fun run(ctx: Context, a: JSONObject, blocked: Regex): String = when (a.s("kind")) {
        "dial" -> {
            // Keeps only digits and + * #, so "(555) 123-4567" becomes "5551234567". ACTION_DIAL
            // only fills in the dialer and places no call.
            val num = a.s("number").filter { it.isDigit() || it in "+*#" }
            // Input with no usable characters, such as "abc", filters to empty and is refused.
            if (num.isEmpty()) "need a phone number"
            else reply(go(ctx, Intent(Intent.ACTION_DIAL, "tel:$num".toUri())),
                "opened the dialer with $num (not called yet)")
        }
        "sms" -> {
            // Unlike dial, * and # are dropped here. An empty number is allowed and opens a
            // message with no recipient.
            val num = a.s("number").filter { it.isDigit() || it == '+' }
            val body = a.s("body")
            // The text goes in the "sms_body" extra, which the messaging app reads to prefill the
            // draft.
            reply(go(ctx, Intent(Intent.ACTION_SENDTO, "smsto:$num".toUri())
                .putExtra("sms_body", body)),
                "opened a message to ${num.ifEmpty { "nobody yet" }} with the text filled in (not sent yet)")
        }
        "email" -> reply(go(ctx, Intent(Intent.ACTION_SENDTO, "mailto:".toUri())
            .putExtra(Intent.EXTRA_EMAIL, arrayOf(a.s("to")).filter { it.isNotEmpty() }.toTypedArray())
            .putExtra(Intent.EXTRA_SUBJECT, a.s("subject"))
            .putExtra(Intent.EXTRA_TEXT, a.s("body"))),
            "opened a draft email (not sent yet)")
        "maps" -> {
            // The query is URI-encoded into a geo URI, so "Main St 5" becomes q=Main%20St%205. The
            // 0,0 coordinates leave the search to the query.
            val q = a.s("query")
            if (q.isEmpty()) "need a place or address in query"
            else reply(go(ctx, Intent(Intent.ACTION_VIEW,
                "geo:0,0?q=${Uri.encode(q)}".toUri())),
                "searched the map for “$q”")
        }
        "web_search" -> {
            val q = a.s("query")
            if (q.isEmpty()) "need a query" else reply(go(ctx,
                Intent(Intent.ACTION_WEB_SEARCH).putExtra(SearchManager.QUERY, q)),
                "searched the web for “$q”")
        }
        "alarm" -> reply(go(ctx, Intent(AlarmClock.ACTION_SET_ALARM)
            .putExtra(AlarmClock.EXTRA_HOUR, a.optInt("hour", 7).coerceIn(0, 23))
            .putExtra(AlarmClock.EXTRA_MINUTES, a.optInt("minute", 0).coerceIn(0, 59))
            .putExtra(AlarmClock.EXTRA_MESSAGE, a.s("label"))
            .putExtra(AlarmClock.EXTRA_SKIP_UI, true)),
            "set an alarm for %02d:%02d".format(a.optInt("hour", 7).coerceIn(0, 23), a.optInt("minute", 0).coerceIn(0, 59)))
        "timer" -> {
            // Missing seconds default to 60. Values are clamped to 1..86400, so 0 becomes 1 and
            // 100000 becomes 86400.
            val sec = a.optInt("seconds", 60).coerceIn(1, 86400)
            reply(go(ctx, Intent(AlarmClock.ACTION_SET_TIMER)
                .putExtra(AlarmClock.EXTRA_LENGTH, sec)
                .putExtra(AlarmClock.EXTRA_MESSAGE, a.s("label"))
                .putExtra(AlarmClock.EXTRA_SKIP_UI, true)),
                "started a timer for $sec seconds")
        }
        "calendar" -> {
            // Without begin_ms the event starts one hour from now; without end_ms it lasts one
            // hour from its start.
            val start = a.optLong("begin_ms", System.currentTimeMillis() + 3_600_000)
            reply(go(ctx, Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.TITLE, a.s("title"))
                .putExtra(CalendarContract.Events.DESCRIPTION, a.s("description"))
                .putExtra(CalendarContract.Events.EVENT_LOCATION, a.s("location"))
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start)
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME,
                    a.optLong("end_ms", start + 3_600_000))),
                "opened a new calendar event (not saved yet)")
        }
        "camera" -> reply(go(ctx, Intent(
            if (a.s("mode") == "video") MediaStore.INTENT_ACTION_VIDEO_CAMERA
            else MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA)),
            "opened the camera")
        "open_url" -> {
            var url = a.s("url")
            // An empty url gets no scheme, so the blank check below refuses it.
            if (url.isEmpty() || url.startsWith("http://") || url.startsWith("https://") ||
                url.startsWith("mailto:") || url.startsWith("tel:")) else url = "https://$url"
            // Only the parsed host is tested against blocked. mailto: and tel: URIs have no host,
            // so they are tested as "".
            if (url.isBlank() || blocked.containsMatchIn(url.toUri().host ?: "")) "won't open that address"
            else reply(go(ctx, Intent(Intent.ACTION_VIEW, url.toUri())), "opened $url")
        }
        "share_text" -> reply(go(ctx, Intent.createChooser(
            Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, a.s("text")), null)),
            "opened the share sheet")
        "settings" -> {
            // The page name may arrive under any of these keys; take the
            // first one that is set.
            val raw = listOf("page", "name", "screen", "target", "value", "section")
                .map { a.s(it) }.firstOrNull { it.isNotEmpty() }.orEmpty()
                .lowercase().replace(' ', '_')
            // An explicit "package" field wins. Otherwise the package comes from the lowercased
            // page name, so "app:com.x.y" gives "com.x.y".
            val pkg = a.s("package").ifEmpty { raw.removePrefix("app:") }
            when {
                // A blocked package is refused, as in launch.
                (raw.startsWith("app:") || raw == "app") && blocked.containsMatchIn(pkg) ->
                    "won't open banking, wallet or password apps"
                // Opens the system app-details page for that package.
                raw.startsWith("app:") || raw == "app" ->
                    reply(go(ctx, Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        "package:$pkg".toUri())),
                        "opened settings for $pkg")
                else -> {
                    // Picks the page in three steps: an exact key, then the main screen for empty
                    // input, then the first other key that contains raw or is contained in it, in
                    // map order. So "wifi_network" gives wifi and "blue" gives bluetooth; anything
                    // else falls back to settings.
                    val page = when {
                        raw in settingsPages -> raw
                        raw.isEmpty() || raw == "settings" -> "settings"
                        else -> settingsPages.keys
                            .firstOrNull { it != "settings" && (raw.contains(it) || it.contains(raw)) }
                            ?: "settings"
                    }
                    // Each branch above yields an existing key, so getValue always finds an action
                    // here.
                    reply(go(ctx, Intent(settingsPages.getValue(page)).also {
                        // The notifications page also gets this app's own package name as
                        // EXTRA_APP_PACKAGE. The suffix is appended whenever a non-empty raw name
                        // differs from the chosen page.
                        if (page == "notifications") it.putExtra(
                            Settings.EXTRA_APP_PACKAGE, ctx.packageName)
                    }), "opened the $page settings" +
                        (if (raw.isNotEmpty() && page != raw) " (there is no “$raw” page, " +
                            "so this is the main Settings screen: use its search bar or scroll to find it)" else ""))
                }
            }
        }
        "app_info" -> {
            val pkg = a.s("package")
            when {
                // An empty package and a blocked package get the same reply.
                pkg.isEmpty() || blocked.containsMatchIn(pkg) -> "need a package name"
                else -> reply(go(ctx,
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package:$pkg".toUri())),
                    "opened the app info page of $pkg")
            }
        }
        "launch" -> {
            val pkg = a.s("package")
            // "activity" names the component to start, either fully qualified or relative to the
            // package.
            val component = a.s("activity")
            when {
                pkg.isEmpty() -> "need a package name"
                // Both the package and the component name are tested, so a blocked name in either
                // one refuses the launch.
                blocked.containsMatchIn(pkg) || blocked.containsMatchIn(component) ->
                    "won't open banking, wallet or password apps"
                else -> {
                    // With no component, the package manager's launch intent is used, and a null
                    // result returns from run at once. A component starting with "." is joined to
                    // the package: ".Main" in "com.x" becomes "com.x.Main".
                    val base = if (component.isEmpty()) ctx.packageManager
                        .getLaunchIntentForPackage(pkg)
                        ?: return "that app isn't installed (or can't be launched)"
                        else Intent(Intent.ACTION_MAIN).setComponent(
                            ComponentName(pkg, if (component.startsWith(".")) pkg + component else component))
                    // Optional data URI handed to the launched activity.
                    a.s("data").ifEmpty { null }?.let { base.data = it.toUri() }
                    // The reply names the component as it was given, before any expansion.
                    reply(go(ctx, base),
                        "launched $pkg" + (if (component.isEmpty()) "" else "/$component"))
                }
            }
        }
        "list_activities" -> {
            // The exported activities of a package, i.e. what launch can open.
            val pkg = a.s("package")
            // The catch turns any lookup failure, such as an unknown package or one hidden from
            // this app, into a plain reply.
            try {
                // Only exported activities are listed, with the package prefix stripped, so
                // "com.x.Main" shows as ".Main", a form launch expands back.
                val acts = ctx.packageManager
                    .getPackageInfo(pkg, PackageManager.GET_ACTIVITIES)
                    .activities?.filter { it.exported }?.map { it.name.removePrefix(pkg) }
                // The joined list is cut at 1500 characters, which can end mid-name.
                val names: String? = acts?.joinToString(", ")?.take(1500)
                // A null activities array and an empty exported list both give the same reply.
                if (names.isNullOrEmpty()) "$pkg exposes no activities that can be opened from outside"
                else "openable activities of $pkg: $names"
            } catch (_: Exception) { "no such app (or not visible to me)" }
        }
        else -> "unknown intent kind “${a.s("kind")}”. Kinds: $kinds"
    }
}
