package dev.zenbeno.epicai.assist

import android.service.voice.VoiceInteractionService

/** The app as the phone's assistant; the system opens an EpicSessionService session for each
 *  assist request (res/xml/voice_interaction). */
class EpicVoiceService : VoiceInteractionService()
