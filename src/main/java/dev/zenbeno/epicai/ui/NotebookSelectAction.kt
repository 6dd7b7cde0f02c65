package dev.zenbeno.epicai.ui

import androidx.compose.runtime.MutableState
import dev.zenbeno.epicai.Shelf

// Toggles the notebook filter: selecting the active notebook clears it.
internal class NotebookSelectAction(
    private val n: Shelf.Notebook,
    private val notebook: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        select()
    }

    private fun select() {
        // Comparing against the current selection makes a second tap on the same notebook reset
        // the filter to null.
        setSelectedNotebook(notebook, if (selectedNotebook(notebook) == n.id) null else n.id)
    }
}
