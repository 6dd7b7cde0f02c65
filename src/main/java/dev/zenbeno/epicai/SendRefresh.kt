/*
 * When invoked, calls Codes.refresh once and ignores its coroutine scope.
 */
package dev.zenbeno.epicai

import kotlinx.coroutines.CoroutineScope

class SendRefresh : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) { Codes.refresh() }
}
