package dev.zenbeno.epicai.assist

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import dev.zenbeno.epicai.ChatViewModel
import dev.zenbeno.epicai.control.AssistBridge
import dev.zenbeno.epicai.ui.EpicTheme

/**
 * The transient voice surface shown when the assist gesture is invoked. UI +
 * flow only; the activity owns the ChatViewModel and exposes it to Compose.
 */
class AssistActivity : androidx.activity.ComponentActivity() {

    /**
     * Cleared by onNewIntent so assistStart repeats its mic start for each new invocation, while
     * recomposition alone shows the sheet without listening again.
     */
    internal var started = false
    internal val vm: ChatViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Fresh conversation only when the activity is newly created.
        if (savedInstanceState == null) vm.newChat()
        // Pause the always-on wake listener while the assistant surface is up.
        Wake.pause()
        setContent { EpicTheme { AssistActivityContent(this@AssistActivity)() } }
    }

    /** A new assist invocation reuses this instance: fresh chat, and the start
     *  sequence runs again. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent() on the newest intent, so assistStart reads this invocation's
        // EXTRA_LISTEN flag rather than the first one's.
        setIntent(intent)
        vm.newChat()
        started = false
    }

    /** Leaving the foreground closes the sheet, except across config changes
     *  and while the image picker is open. */
    override fun onStop() {
        super.onStop()
        // Skipping finish while isFinishing avoids a second finish call when the sheet is already
        // closing.
        if (!isChangingConfigurations && !isFinishing && !Picking.active) finish()
    }

    override fun onDestroy() {
        // Resume always-on wake whenever the overlay goes away.
        Wake.resume()
        // Only a real close resets the bridge; a configuration change recreates the activity and
        // keeps the same view model.
        if (isFinishing) {
            AssistBridge.reset()
            // While a bridged turn is in control, leave it running after the
            // UI goes away.
            if (!vm.controlling) vm.stop()
        }
        super.onDestroy()
    }

    companion object { const val EXTRA_LISTEN = "listen"; const val EXTRA_FROM_SESSION = "fromSession" }
}
