/*
 * Declares five constants, from NONE to ACTION, as one enum.
 */
package dev.zenbeno.epicai.control

enum class Need { NONE, TEXT, VISUAL, CONTROL, ACTION }
