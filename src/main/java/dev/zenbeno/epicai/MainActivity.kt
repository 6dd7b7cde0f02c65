/*
 * Hosts the whole Compose UI in one activity and picks the chat, settings or live screen from a
 * local settings flag and the view model's live state. Share intents and the sign-in deep link are
 * routed into the view model and account objects, both on first launch and through onNewIntent.
 * Compose effects connect process-wide signals (Memory.interview, Perms.ask) and the view model's
 * tick counters to actions only the activity can take, such as permission prompts and
 * backgrounding the task. The lifecycle callbacks track an update install across leaving and
 * returning, and stop speech once the activity is no longer visible.
 */
package dev.zenbeno.epicai

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import dev.zenbeno.epicai.control.Perms
import dev.zenbeno.epicai.ui.ChatApp
import dev.zenbeno.epicai.ui.ConsentDialog
import dev.zenbeno.epicai.ui.EpicTheme
import dev.zenbeno.epicai.ui.GlassBackground
import dev.zenbeno.epicai.ui.LiveScreen
import dev.zenbeno.epicai.ui.SettingsNav
import dev.zenbeno.epicai.ui.SettingsScreen
import dev.zenbeno.epicai.ui.solidSurface
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /**
     * Scoped by viewModels(), so the same instance outlives rotation and is shared by the chat,
     * live and intent-handling code below.
     */
    private val vm: ChatViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Runs before setContent so a share or sign-in that launched the activity is handled on
        // first start; later intents come through onNewIntent. A recreated activity (rotation)
        // carries the same intent, already handled.
        if (savedInstanceState == null) handle(intent)
        // Check for an update.
        lifecycleScope.launch { Updater.check(force = true) }
        // Start the wake service.
        dev.zenbeno.epicai.assist.Wake.start(this)
        setContent {
            EpicTheme {
                // Held with remember, not rememberSaveable, so a recreated activity comes back
                // with settings closed.
                val showSettings = remember { mutableStateOf(false) }
                val withMic = rememberWithMic()
                // Ask once for the notification permission while reply
                // notifications are on.
                val askNotif = rememberLauncherForActivityResult(
                    ActivityResultContracts.RequestPermission()) { _ -> }
                // The askedNotif flag is written before the prompt is launched, so the prompt
                // appears at most once even if the user dismisses it. When reply notifications are
                // off or already allowed, nothing is written, so a later start can still ask.
                LaunchedEffect(Unit) {
                    val sp = getSharedPreferences("epicai", MODE_PRIVATE)
                    if (Store.notifyReplies && !Notify.allowed() &&
                        !sp.getBoolean("askedNotif", false)) {
                        sp.edit().putBoolean("askedNotif", true).apply()
                        askNotif.launch(android.Manifest.permission.POST_NOTIFICATIONS)
                    }
                }

                // Consent dialog; declining quits the app.
                ConsentDialog(onDecline = { finish() })
                // Recover a crash report from last run: branch to Settings to send it.
                val pendingCrash = remember {
                    // Computed once for this composition, so if consent was still needed at start,
                    // the crash prompt is not offered until the next composition.
                    mutableStateOf(!Consent.needed && Feedback.pendingCrash() != null)
                }
                // Send report writes SettingsNav.start and SettingsNav.preset before showing
                // settings, so both are set before SettingsScreen composes, and it leaves the
                // stored crash in place. Dismiss deletes the stored crash instead.
                if (pendingCrash.value) {
                    val surf = solidSurface()
                    AlertDialog(
                        onDismissRequest = { pendingCrash.value = false },
                        containerColor = surf,
                        title = { Text("The app crashed last time") },
                        text = { Text("You can send the crash report so it can be fixed. It is anonymous (a random device id, and an email only if you give one).") },
                        confirmButton = {
                            TextButton(onClick = {
                                pendingCrash.value = false
                                SettingsNav.start = "feedback"
                                SettingsNav.preset = "crash"
                                showSettings.value = true
                            }) { Text("Send report") }
                        },
                        dismissButton = {
                            TextButton(onClick = {
                                pendingCrash.value = false
                                Feedback.clearCrash()
                            }) { Text("Dismiss") }
                        },
                    )
                }
                // Minimize and open-settings requests from the view model.
                LaunchedEffect(vm.minimizeTick) {
                    // Each change to the counter restarts the effect, and a tick of zero or less
                    // is ignored, so only an increment from the view model acts.
                    // moveTaskToBack(true) backgrounds the task without finishing the activity.
                    if (vm.minimizeTick > 0) moveTaskToBack(true)
                }
                LaunchedEffect(vm.openSettingsTick) {
                    // Follows the same tick pattern as minimize, but only opens settings and never
                    // closes them.
                    if (vm.openSettingsTick > 0) showSettings.value = true
                }
                // "Learn about me": start a fresh chat and have the assistant ask a few
                // questions, one at a time.
                LaunchedEffect(Unit) {
                    // The value is cleared before the chat is started, so each true request runs
                    // once and a later request can set it true again. newChat runs before send, so
                    // the prompt lands in the new empty chat.
                    Memory.interview.collect { go ->
                        if (!go) return@collect
                        Memory.interview.value = false
                        vm.newChat()
                        vm.send("Please get to know me. Ask me a few short questions, one at a time (what I should call you, what I study or do, what I am into, how I like answers explained), wait for my answer each time, and fill in your memory file as we go. Start with the first question.")
                    }
                }
                // A process-wide system-permission dialog: anything can request it
                // from anywhere (Perms.ask), and this fires the real system prompt.
                val askPerms = rememberLauncherForActivityResult(
                    ActivityResultContracts.RequestMultiplePermissions()) { _ -> }
                LaunchedEffect(Unit) {
                    // The request is cleared before launching the system prompt, so one request
                    // fires once. The grant results are dropped here, and callers must re-check
                    // permissions themselves.
                    Perms.ask.collect { perms ->
                        if (perms != null) {
                            Perms.ask.value = null
                            askPerms.launch(perms.toTypedArray())
                        }
                    }
                }

                // Every top-level screen sits on one shared background.
                GlassBackground(Modifier.fillMaxSize()) {
                    // Top-level screens: 0 = chat, 1 = settings, 2 = live.
                    val screen = when {
                        // Settings takes priority: while it is open, live mode stays on under it
                        // and shows again when settings close.
                        showSettings.value -> 1
                        !vm.live -> 0
                        else -> 2
                    }
                    // Slide offsets are fractions of the full width. On a 1080 px screen, opening
                    // settings slides the new screen in from 360 px right while the old one moves
                    // 180 px left. Closing settings reverses both. Chat and live switch with a 0.9
                    // to 1.0 scale-in against a 1.0 to 1.06 scale-out.
                    AnimatedContent(
                        targetState = screen,
                        transitionSpec = {
                            // Settings slides in from the right and back out the same
                            // way; other switches fade and scale.
                            val enterMs = 420
                            val exitMs = 220
                            if (targetState == 1) {
                                (slideInHorizontally(tween(enterMs, easing = FastOutSlowInEasing)) { it / 3 } +
                                    fadeIn(tween(340, delayMillis = 60))) togetherWith
                                    (slideOutHorizontally(tween(enterMs, easing = FastOutSlowInEasing)) { -it / 6 } +
                                        fadeOut(tween(exitMs)))
                            } else if (initialState == 1) {
                                (slideInHorizontally(tween(enterMs, easing = FastOutSlowInEasing)) { -it / 6 } +
                                    fadeIn(tween(340, delayMillis = 60))) togetherWith
                                    (slideOutHorizontally(tween(enterMs, easing = FastOutSlowInEasing)) { it / 3 } +
                                        fadeOut(tween(exitMs)))
                            } else {
                                (fadeIn(tween(420, delayMillis = 80)) +
                                    scaleIn(tween(460, easing = FastOutSlowInEasing), initialScale = 0.9f)) togetherWith
                                    (fadeOut(tween(240)) +
                                        scaleOut(tween(300), targetScale = 1.06f))
                            }
                        },
                        label = "screens",
                    ) { s ->
                        when (s) {
                            1 -> SettingsScreen(onBack = { showSettings.value = false })
                            2 -> LiveScreen(vm, withMic)
                            else -> ChatApp(vm, withMic, onSettings = { showSettings.value = true },
                                onLook = { vm.lookSoon() })
                        }
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handle(intent)
    }

    // Handle ACTION_SEND / ACTION_SEND_MULTIPLE (files & text shared to the app)
    // and the epicai://auth callback from sign-in.
    private fun handle(i: Intent?) {
        // Both share branches return early, so a share intent is never checked as a sign-in
        // callback.
        when (i?.action) {
            Intent.ACTION_SEND_MULTIPLE -> {
                // API 33 added the typed overload, and older releases use the deprecated untyped
                // call. A missing extra gives null and adds nothing.
                val uris = if (Build.VERSION.SDK_INT >= 33)
                    i.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
                else @Suppress("DEPRECATION") i.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
                if (uris != null) vm.addUris(uris)
                return
            }
            Intent.ACTION_SEND -> {
                val uri = if (Build.VERSION.SDK_INT >= 33)
                    i.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
                else @Suppress("DEPRECATION") i.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                if (uri != null) vm.addUris(listOf(uri))
                // Shared text replaces whatever is in the input box rather than appending, and is
                // cut to its first 3800 characters. A 5000-character share keeps 3800.
                i.getStringExtra(Intent.EXTRA_TEXT)?.let { vm.input = it.take(3800) }
                return
            }
        }
        // Sign-in callback: epicai://auth
        val data = i?.data
        // Only the scheme and host are matched, and the full Uri, with any path or query, goes to
        // Auth.complete. The steps run in order in one coroutine, so sync, memory and photo
        // refresh all follow a completed sign-in. The coroutine is cancelled if the activity is
        // destroyed first.
        if (data != null && data.scheme == "epicai" && data.host == "auth") {
            lifecycleScope.launch {
                Auth.complete(data)
                ChatRepo.sync()
                Memory.refresh()
                Avatars.refreshProfilePhoto()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Checked on every pause, so leaving the app while the update phase is Installing is
        // remembered for onResume.
        if (Updater.state.value.phase == Updater.Phase.Installing) Updater.leftWhileInstalling = true
    }

    // Coming back after leaving mid-install: let the updater recover after a
    // short delay.
    override fun onResume() {
        super.onResume()
        if (Updater.leftWhileInstalling) {
            Updater.leftWhileInstalling = false
            // The flag is cleared before the delayed recover is scheduled, so repeated resumes
            // schedule it only once per departure. The 1500 ms wait runs in lifecycleScope and is
            // dropped if the activity is destroyed.
            lifecycleScope.launch { kotlinx.coroutines.delay(1500); Updater.recover() }
        }
    }

    /**
     * Speech stops on any real stop, such as going home or to another app, but not during a
     * configuration change.
     */
    override fun onStop() {
        super.onStop()
        // Stop speaking when the app isn't visible, but not for a configuration
        // change, which recreates the activity while it's still foreground.
        if (!isChangingConfigurations) { Speaker.stop() }
    }
}
