package dev.zenbeno.epicai.control

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Shared permission state: a pending list of permissions to ask the user for.
 */
object Perms {
    /**
     * Null means no request is pending; a list holds the permissions still waiting to be asked
     * for.
     */
    val ask = MutableStateFlow<List<String>?>(null)

    /**
     * True only when the permission is currently granted to this context's app.
     */
    fun has(ctx: Context, p: String) =
        ContextCompat.checkSelfPermission(ctx, p) == PackageManager.PERMISSION_GRANTED
}
