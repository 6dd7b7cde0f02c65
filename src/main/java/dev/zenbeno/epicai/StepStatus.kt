/*
 * Each call overwrites the reply's status with the latest string.
 */
package dev.zenbeno.epicai

class StepStatus(private val reply: Msg) : suspend (String) -> Unit {
    override suspend fun invoke(status: String) { reply.status = status }
}
