/*
 * Yields the activity's ViewModelStore as a zero-argument function, fetched from the activity on
 * every invocation.
 */
package dev.zenbeno.epicai.assist

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ViewModelStoreProducer(
    private val activity: ComponentActivity,
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
