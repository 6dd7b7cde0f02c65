package dev.zenbeno.epicai.ui

import android.content.Context
import android.widget.Toast

import dev.zenbeno.epicai.Msg
import dev.zenbeno.epicai.SiteTools

/** "Save" action in the overflow: write the answer to Downloads, titled by its first non-blank line. */
suspend fun saveAnswerToDownloads(msg: Msg, ctx: Context) {
    // Leading '#', '*' and spaces are stripped in any mix, then the title is cut to 50 chars:
    // "**Plan**" becomes "Plan**".
    val title = msg.text.lineSequence().firstOrNull { it.isNotBlank() }?.trim()
        ?.trimStart('#', ' ', '*')?.take(50).orEmpty()
    // An empty answer or a heading made only of markers leaves a blank title, so the fixed name is
    // used.
    val saved = SiteTools.saveDocument(ctx.applicationContext, title.ifBlank { "epic AI answer" }, msg.text)
    Toast.makeText(ctx, if (saved != null) "Saved “$saved” to Downloads" else "Couldn't save the document", Toast.LENGTH_LONG).show()
}
