/*
 * When invoked, sends one fixed helpful-answer rating through Feedback and ignores its scope.
 */
package dev.zenbeno.epicai

import kotlinx.coroutines.CoroutineScope

class RateAnswer : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) { Feedback.send("rating", "👍 Helpful answer", "", false, null) }
}
