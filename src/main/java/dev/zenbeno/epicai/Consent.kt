package dev.zenbeno.epicai

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.runtime.mutableIntStateOf

/** The first-run terms, and opening the legal pages and mail from the app. */
object Consent {
    /** Bump when the terms change: everyone is asked again. */
    private const val TERMS = 1

    // Store isn't observable; reading this state in [needed] lets Compose redraw after agree().
    private val agreed = mutableIntStateOf(0)

    /** True until the current terms are agreed (kept in Store.termsVersion). Nothing is sent before. */
    val needed: Boolean get() = agreed.intValue.let { Store.termsVersion < TERMS }

    fun agree() {
        Store.termsVersion = TERMS
        agreed.intValue++
    }

    /** A web page in a Custom Tab, or the browser when no tab can open. */
    fun open(ctx: Context, url: String) {
        val uri = Uri.parse(url)
        try {
            CustomTabsIntent.Builder().build().apply {
                if (ctx !is android.app.Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }.launchUrl(ctx, uri)
        } catch (e: Exception) {
            try {
                ctx.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (_: ActivityNotFoundException) {}
        }
    }

    /** A new mail with this subject and body, in the mail app the person picks. */
    fun mail(ctx: Context, subject: String, body: String) {
        val send = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
            .putExtra(Intent.EXTRA_SUBJECT, subject)
            .putExtra(Intent.EXTRA_TEXT, body)
        try {
            ctx.startActivity(Intent.createChooser(send, subject).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: ActivityNotFoundException) {}
    }
}
