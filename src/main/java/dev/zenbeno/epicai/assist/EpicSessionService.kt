package dev.zenbeno.epicai.assist

import android.os.Bundle
import android.service.voice.VoiceInteractionSession
import android.service.voice.VoiceInteractionSessionService

class EpicSessionService : VoiceInteractionSessionService() {
    /**
     * Every assist request gets a new session; none is reused.
     */
    override fun onNewSession(args: Bundle?): VoiceInteractionSession = EpicSession(this)
}
