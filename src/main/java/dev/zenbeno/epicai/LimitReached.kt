package dev.zenbeno.epicai

/** The server refused the message: today's allowance is used up. The message says so. */
class LimitReached(message: String) : Exception(message)
