/*
 * Yields the activity's default ViewModelProvider.Factory as a zero-argument function, reading the
 * property at each call rather than at construction.
 */
package dev.zenbeno.epicai.assist

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class DefaultViewModelFactoryProducer(
    private val activity: ComponentActivity,
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
