/*
 * Wraps one JSON update as a suspend action that ignores its coroutine scope.
 */
package dev.zenbeno.epicai

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class AnswerMemoryUpdate(private val u: JSONObject) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A missing "old" or "new" key is passed on as an empty string.
        Memory.update(u.optString("old"), u.optString("new"))
    }
}
