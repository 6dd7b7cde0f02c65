package dev.zenbeno.epicai.control

/** A [Need] together with the reason for it. */
class Decision(val need: Need, val why: String, val ask: Boolean = false)
