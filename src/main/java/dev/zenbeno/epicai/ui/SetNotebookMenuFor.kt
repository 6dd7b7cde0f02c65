/*
 * Returns a handler that plays a haptic click, then stores this notebook in nbMenu.
 */
package dev.zenbeno.epicai.ui

import androidx.compose.runtime.MutableState
import dev.zenbeno.epicai.Haptics
import dev.zenbeno.epicai.Shelf

internal fun SetNotebookMenuFor(
    notebook: Shelf.Notebook,
    nbMenu: MutableState<Shelf.Notebook?>,
): () -> Unit = {
    Haptics.click()
    nbMenu.value = notebook
}
