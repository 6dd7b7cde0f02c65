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
        // The session never shows a window of its own; open() starts AssistActivity instead.
        setUiEnabled(false)
    }

    /** Each activity on screen comes in turn, the focused one first. Where the screen may not be
     *  read (the setting, the lock screen, a secure window) it comes empty; the sheet opens all
     *  the same. */
    override fun onHandleAssist(state: AssistState) {
        // Only index 0, the focused activity, opens the sheet; the rest would open it again.
        if (state.index == 0) open(state.assistStructure)
    }

    /** Before Android 10, the focused activity only. */
    @Deprecated("Deprecated in Java")
    override fun onHandleAssist(data: Bundle?, structure: AssistStructure?, content: AssistContent?) {
        open(structure)
    }

    /** May come before or after the structure. */
    override fun onHandleScreenshot(screenshot: Bitmap?) {
        AssistBridge.screenshot(screenshot)
    }

    private fun open(structure: AssistStructure?) {
        AssistBridge.structure(structure)
        // The extra tells AssistActivity that a session started it.
        startAssistantActivity(Intent(context, AssistActivity::class.java)
            .putExtra(AssistActivity.EXTRA_FROM_SESSION, true))
    }
}
