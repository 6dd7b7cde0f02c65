package dev.zenbeno.epicai.assist

import android.app.assist.AssistContent
import android.app.assist.AssistStructure
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.service.voice.VoiceInteractionSession
import dev.zenbeno.epicai.control.AssistBridge

/** One assist request: hands the screen to AssistBridge and opens the sheet. It shows no window
 *  of its own; AssistActivity is the UI. */
class EpicSession(context: Context) : VoiceInteractionSession(context) {

    override fun onPrepareShow(args: Bundle?, showFlags: Int) {
        super.onPrepareShow(args, showFlags)
        setUiEnabled(false)
    }

    /** The foreground app's text; the screenshot may come before or after it. */
    @Deprecated("Deprecated in Java")
    override fun onHandleAssist(data: Bundle?, structure: AssistStructure?, content: AssistContent?) {
        AssistBridge.structure(structure)
        startAssistantActivity(Intent(context, AssistActivity::class.java)
            .putExtra(AssistActivity.EXTRA_FROM_SESSION, true))
    }

    override fun onHandleScreenshot(screenshot: Bitmap?) {
        AssistBridge.screenshot(screenshot)
    }
}
