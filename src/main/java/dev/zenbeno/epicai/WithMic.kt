package dev.zenbeno.epicai

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

/** Runs a block that needs the microphone: at once when allowed, else after asking and on grant. */
@Composable
fun rememberWithMic(): (() -> Unit) -> Unit {
    val ctx = LocalContext.current
    val waiting = remember { mutableStateOf<(() -> Unit)?>(null) }
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val block = waiting.value
        waiting.value = null
        if (granted) block?.invoke()
    }
    return remember(ctx, ask) {
        { block ->
            if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) block()
            else { waiting.value = block; ask.launch(Manifest.permission.RECORD_AUDIO) }
        }
    }
}
