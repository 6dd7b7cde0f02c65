/*
 * Holds a text string together with an integer fade and an active flag.
 */
package dev.zenbeno.epicai.ui

internal class Reveal(val text: String, val fade: Int, val active: Boolean)
