/*
 * Shows a single-line outlined search field bound to a shared query state, and requests keyboard
 * focus when the field enters composition.
 */
package dev.zenbeno.epicai.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp

/** `AnimatedVisibility` content: single-line search field, auto-focused. */
@Composable
internal fun SearchFieldContent(
    query: MutableState<String>,
) {
    // remember keeps one requester across recompositions, so the one focused is the one attached
    // to the field's modifier.
    val requester = remember { FocusRequester() }
    // Keyed on Unit, this runs once per entry into composition, not on each keystroke;
    // requestSearchFocus waits 150 ms first and ignores failures.
    LaunchedEffect(Unit) { requestSearchFocus(requester) }
    // Input is cut to its first 80 characters, so a 100-character paste stores 80.
    OutlinedTextField(
        value = query.value,
        onValueChange = { query.value = it.take(80) },
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp, vertical = 4.dp)
            .focusRequester(requester),
        placeholder = { Text("Search chats…") },
        singleLine = true,
        shape = RoundedCornerShape(20.dp),
    )
}
