package dev.zenbeno.epicai.assist

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognitionService
import android.speech.SpeechRecognizer

/**
 * The recognizer res/xml/voice_interaction names. Being the assistant makes it the phone's
 * default recognizer too, so it hands each request to another recognizer on the phone.
 */
class EpicRecognitionService : RecognitionService() {
    private var rec: SpeechRecognizer? = null

    override fun onStartListening(recognizerIntent: Intent, listener: Callback) {
        // A new request first destroys any recognizer left from the last one, so two never run at
        // once.
        rec?.destroy()
        rec = null
        // The first recognizer service from another package. This app's own entry is skipped,
        // since handing the request to itself would only come back here.
        val other = packageManager.queryIntentServices(Intent(SERVICE_INTERFACE), 0)
            .map { it.serviceInfo }.firstOrNull { it.packageName != packageName }
        // With no other recognizer on the phone, the request fails at once.
        if (other == null) { listener.error(SpeechRecognizer.ERROR_CLIENT); return }
        val r = SpeechRecognizer.createSpeechRecognizer(this, ComponentName(other.packageName, other.name))
        rec = r
        r.setRecognitionListener(object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) { listener.readyForSpeech(params) }
            override fun onBeginningOfSpeech() { listener.beginningOfSpeech() }
            override fun onRmsChanged(rmsdB: Float) { listener.rmsChanged(rmsdB) }
            override fun onBufferReceived(buffer: ByteArray?) { listener.bufferReceived(buffer) }
            override fun onEndOfSpeech() { listener.endOfSpeech() }
            override fun onError(error: Int) { listener.error(error) }
            override fun onResults(results: Bundle?) { listener.results(results) }
            override fun onPartialResults(partialResults: Bundle?) { listener.partialResults(partialResults) }
            // Other events are not passed on.
            override fun onEvent(eventType: Int, params: Bundle?) {}
        })
        r.startListening(recognizerIntent)
    }

    override fun onStopListening(listener: Callback) { rec?.stopListening() }

    override fun onCancel(listener: Callback) { rec?.cancel() }

    override fun onDestroy() {
        rec?.destroy()
        rec = null
        super.onDestroy()
    }
}
